// Stand-in for the map engine (modified VTM): a tile manager strategy.
package tile;

public class TileStrategy {
    public final int kind;
    public final B.s_2 group;

    public TileStrategy(int kind, B.s_2 group) {
        this.kind = kind;
        this.group = group;
    }
}
