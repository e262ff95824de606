// Stand-in for the map engine (modified VTM): colour helpers (VTM GLUtils).
package H;

public final class f_2 {
    /** An ARGB colour as r, g, b, a floats in 0..1. */
    public static float[] b(int color) {
        return new float[] {(color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f};
    }
}
