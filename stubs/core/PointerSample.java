// Stand-in for the map engine (modified VTM): a tile coordinate (VTM Tile).
package core;

public class PointerSample extends y.g_2 {
    public PointerSample(int x, int y, byte zoom) {
        super(x, y, zoom);
    }
}
