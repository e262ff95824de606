// Stand-in for the map engine (modified VTM): a tile manager strategy under its short name.
package B;

public final class p_2 extends tile.TileStrategy {
    public p_2(int kind, s_2 group) {
        super(kind, group);
    }
}
