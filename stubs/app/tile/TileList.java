// Stand-in for the map engine (modified VTM): the draw list of tiles (VTM TileSet).
package app.tile;

import java.util.Arrays;

public class TileList {
    public Tile[] items;
    public int size;
    public int stamp;

    public TileList() {
        this(16);
    }

    public TileList(int capacity) {
        items = new Tile[capacity];
    }

    public final void clear() {
        Arrays.fill(items, 0, size, null);
        size = 0;
        stamp = 0;
    }

    /** Drops references left behind the used part. */
    public final void finish() {
        for (int i = size; i < items.length && items[i] != null; i++) items[i] = null;
    }

    public final void addAll(TileList other) {
        if (size + other.size > items.length) items = Arrays.copyOf(items, size + other.size);
        System.arraycopy(other.items, 0, items, size, other.size);
        size += other.size;
    }

    public final Tile lookup(int x, int y) {
        for (int i = 0; i < size; i++) {
            Tile tile = items[i];
            if (tile.x == x && tile.y == y) return tile;
        }
        return null;
    }
}
