// Stand-in for the map engine (modified VTM): a tile source (VTM TileSource).
package P;

public abstract class f_2 {
    /** Alpha. */
    public float a = 1f;
    /** Zoom range and overzoom. */
    public final int b, c, d;

    public f_2(int zoomMin, int zoomMax, int overZoom) {
        this.b = zoomMin;
        this.c = zoomMax;
        this.d = overZoom;
    }

    /** A new data source. */
    public abstract b_2 a();
}
