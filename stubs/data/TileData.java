// Stand-in for the map engine (modified VTM): a tile's loaded payload.
package data;

public final class TileData {
    public volatile Object payload;
}
