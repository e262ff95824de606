package pw.gleb.hybrid;

/**
 * Four integer components; equality compares all of them.
 */
public final class TileKey2 {
    public final int x;
    public final int y;
    public final int mapId;
    public final int zoom;

    /** Same first component (the level), and the second and third (column, row) agree modulo 16. */
    public boolean sameTileBlock(TileKey2 other) {
        // Java's % keeps the sign, so y = -1 gives -1 and does not match y = 15. The map id is not
        // compared.
        return zoom == other.zoom
                && x % 16 == other.x % 16
                && y % 16 == other.y % 16;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileKey2 that)) {
            return false;
        }
        return x == that.x
                && y == that.y
                && mapId == that.mapId
                && zoom == that.zoom;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields that equals compares, so equal keys hash equally. Overflow
        // simply wraps.
        return ((zoom * 31 + x) * 31 + y) * 31 + mapId;
    }

    public TileKey2(int zoom, int x, int y, int mapId) {
        this.x = x;
        this.y = y;
        this.mapId = mapId;
        this.zoom = zoom;
    }
}
