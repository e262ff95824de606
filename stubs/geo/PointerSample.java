// Stand-in for the map engine (modified VTM): a tile coordinate (VTM Tile).
package geo;

public class PointerSample extends pointer.PointerSample {
    public PointerSample(int x, int y, byte zoom) {
        super(x, y, zoom);
    }
}
