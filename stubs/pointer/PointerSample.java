// Stand-in for the map engine (modified VTM): a tile coordinate (VTM Tile).
package pointer;

public class PointerSample extends core.PointerSample {
    public PointerSample(int x, int y, byte zoom) {
        super(x, y, zoom);
    }
}
