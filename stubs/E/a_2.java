// Stand-in for the map engine (modified VTM): a tile loader theme hook (VTM TileLoaderThemeHook).
package E;

public interface a_2 {
    boolean a(B.g_2 tile, y.b_2 element, O.j style);
}
