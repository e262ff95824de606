// Stand-in for the map engine (modified VTM): the tile layer (VTM TileLayer).
package B;

public class j extends tile.TileJob {
    public j(G.f_2 map, s_2 manager, t_2 renderer) {
        super(map, manager, renderer);
    }
}
