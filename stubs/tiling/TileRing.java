// Stand-in for the map engine (modified VTM): the loader job queue (VTM JobQueue).
package tiling;

import app.tile.Tile;

public final class TileRing {
    public Tile[] items;
    public int head, front, back;

    /** Appends a tile after the back section. */
    public synchronized void add(Tile tile) {
        int live = items == null ? 0 : items.length - head;
        Tile[] queue = new Tile[live + 1];
        if (live > 0) System.arraycopy(items, head, queue, 0, live);
        queue[live] = tile;
        front = Math.max(0, front - head);
        back = Math.max(0, back - head);
        items = queue;
        head = 0;
    }

    public synchronized Tile poll() {
        while (items != null && head < items.length) {
            Tile tile = items[head];
            items[head++] = null;
            if (tile != null) return tile;
        }
        return null;
    }

    public synchronized void b() {
        items = null;
        head = front = back = 0;
    }

    public void cancel() {
        b();
    }
}
