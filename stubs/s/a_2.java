// Stand-in for the map engine (modified VTM): the Android bitmap wrapper.
package s;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class a_2 extends app.output.OutputTarget {
    public final Bitmap a;

    public a_2(Bitmap bitmap) {
        this.a = bitmap;
    }

    public a_2(InputStream in) {
        this(BitmapFactory.decodeStream(in));
    }
}
