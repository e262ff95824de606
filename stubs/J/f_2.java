// Stand-in for the map engine (modified VTM): a tile's extrusion buckets (VTM ExtrusionBuckets).
package J;

public final class f_2 extends B.e_2 {
    public final B.g_2 tile;
    public r_2 c;

    public f_2(B.g_2 tile) {
        this.tile = tile;
    }
}
