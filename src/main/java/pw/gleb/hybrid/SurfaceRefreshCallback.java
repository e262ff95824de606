/*
 * When the surface is created, finds the highest refresh rate among the display modes that match
 * the current physical resolution, and passes it with the surface to com.dynamo.android.a_2.d.
 */
package pw.gleb.hybrid;

import android.view.Display;
import android.view.SurfaceHolder;

public final class SurfaceRefreshCallback implements SurfaceHolder.Callback {
    public final HybridActivity activity;

    public SurfaceRefreshCallback(HybridActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder p, int f, int w, int h) {}

    @Override
    public final void surfaceCreated(SurfaceHolder p) {
        Display d = this.activity.defold.getDisplay();
        // getDisplay returns null when the view is not attached to a display, and then no rate is
        // set.
        if (d == null) return;
        Display.Mode m = d.getMode();
        // Starting from the current rate means the result is never lower. Example: the current
        // mode is 60 Hz at 1080x2400; 90 and 120 Hz are supported at that size, and 144 Hz only at
        // another size. The result is 120.
        float r = m.getRefreshRate();
        // use the highest refresh rate available at the current resolution
        for (Display.Mode x : d.getSupportedModes()) {
            if (x.getPhysicalWidth() == m.getPhysicalWidth() && x.getPhysicalHeight() == m.getPhysicalHeight()) {
                r = Math.max(r, x.getRefreshRate());
            }
        }
        com.dynamo.android.a_2.d(p.getSurface(), r);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder p) {}
}
