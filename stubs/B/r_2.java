// Stand-in for the map engine (modified VTM): a tile manager listener (VTM TileManager.Listener).
package B;

public interface r_2 {
    void b(Z.b_2 event, g_2 tile);
}
