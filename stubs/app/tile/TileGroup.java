// Stand-in for the map engine (modified VTM): the tile manager (VTM TileManager).
package app.tile;

import G.f_2;

public class TileGroup extends B.s_2 {
    public TileGroup(f_2 map, int cacheLimit) {
        super(map, cacheLimit);
    }
}
