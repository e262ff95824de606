// Stand-in for the map engine (modified VTM): the owner of a TileSet, holding its tile manager.
package app.tile;

public class TileSource {
    public final TileGroup group;

    public TileSource(TileGroup group) {
        this.group = group;
    }
}
