// Stand-in for the map engine (modified VTM): a map tile (VTM MapTile): its origin in map units and its data list.
package B;

public class g_2 extends app.geo.PointerSample {
    /** Origin of the tile in map units (0..1). */
    public final double g, h;
    public e_2 i;

    public g_2(int x, int y, byte zoom) {
        super(x, y, zoom);
        g = x / (double) (1 << zoom);
        h = y / (double) (1 << zoom);
    }
}
