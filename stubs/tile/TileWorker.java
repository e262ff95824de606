// Stand-in for the map engine (modified VTM): the tile loader thread (VTM TileLoader).
package tile;

public abstract class TileWorker extends tiling.TileLock {
    protected TileWorker(TileJob layer) {
        super(layer);
    }
}
