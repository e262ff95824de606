// Stand-in for the map engine (modified VTM): the owner of a TileSet under its short name.
package B;

public final class l_2 extends app.tile.TileSource {
    public l_2(s_2 group) {
        super((app.tile.TileGroup) group);
    }
}
