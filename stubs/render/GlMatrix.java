// Stand-in for the map engine (modified VTM): GL helpers (VTM GLUtils.glClearColor).
package render;

import android.opengl.GLES20;

public final class GlMatrix {
    public static void apply(float[] rgba) {
        if (rgba != null) GLES20.glClearColor(rgba[0], rgba[1], rgba[2], rgba[3]);
    }
}
