// Stand-in for the map engine (modified VTM): a tile data source (VTM ITileDataSource).
package app.pipeline;

import app.tile.Tile;
import app.tile.TileTask;

public interface TileSource extends P.b_2 {
    void decodeTile(Tile tile, TileTask task);

    @Override
    default void j(B.g_2 tile, B.k_2 sink) {
        decodeTile((Tile) tile, sink);
    }
}
