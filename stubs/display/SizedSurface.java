// Stand-in for the map engine (modified VTM): the view a tile manager draws into.
package display;

import android.view.View;

public final class SizedSurface {
    public final View surface;

    public SizedSurface(View surface) {
        this.surface = surface;
    }
}
