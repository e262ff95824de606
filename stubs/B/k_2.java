// Stand-in for the map engine (modified VTM): the tile loader thread (VTM TileLoader).
package B;

public abstract class k_2 extends app.tile.TileTask {
    protected k_2(tile.TileJob layer) {
        super(layer);
    }
}
