// Stand-in for the map engine (modified VTM): the platform screen facts.
package display;

import android.content.res.Resources;

public final class Screen {
    public static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
