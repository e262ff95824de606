// Stand-in for the map engine (modified VTM): a tile coordinate (VTM Tile) and the tile size.
package y;

import android.content.res.Resources;

public class g_2 {
    /** Tile size in pixels: 256 scaled by the screen density, in steps of 64. */
    public static final int e = Math.max(128, Math.round(Resources.getSystem().getDisplayMetrics().density * 4f) * 64);
    public static final int tileSize = e;
    public static final int UNITS_PER_PIXEL = e;
    public final int x, y, a, b;
    public final byte zoom, c;

    public g_2(int x, int y, byte zoom) {
        this.x = this.a = x;
        this.y = this.b = y;
        this.zoom = this.c = zoom;
    }
}
