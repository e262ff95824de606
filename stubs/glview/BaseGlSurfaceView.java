// Stand-in for the map engine (modified VTM): the map view (VTM android MapView).
package glview;

import android.content.Context;

public class BaseGlSurfaceView extends view.MapHost {
    public BaseGlSurfaceView(Context context) {
        super(context);
    }
}
