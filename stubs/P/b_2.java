// Stand-in for the map engine (modified VTM): a tile data source (VTM ITileDataSource).
package P;

public interface b_2 {
    void j(B.g_2 tile, B.k_2 sink);
}
