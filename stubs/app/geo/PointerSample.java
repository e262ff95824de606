// Stand-in for the map engine (modified VTM): a tile coordinate (VTM Tile).
package app.geo;

public class PointerSample extends geo.PointerSample {
    public PointerSample(int x, int y, byte zoom) {
        super(x, y, zoom);
    }
}
