// Stand-in for the Defold engine's Android glue: passes the requested frame rate to the surface.
package com.dynamo.android;

import android.os.Build;
import android.view.Surface;

public final class a_2 {
    public static void d(Surface surface, float rate) {
        if (Build.VERSION.SDK_INT >= 30 && surface != null && surface.isValid()) {
            surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
    }
}
