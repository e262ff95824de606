// Stand-in for the map engine (modified VTM): the tile loader thread (VTM TileLoader) as the data sink.
package app.tile;

public abstract class TileTask extends tile.TileWorker {
    protected TileTask(tile.TileJob layer) {
        super(layer);
    }
}
