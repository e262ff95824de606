/*
 * Loads one tile for TileCache and stores it, evicting least recently used entries first; waiters
 * receive the tile through the FutureTask.
 */
package pw.gleb.hybrid;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class TileCacheLoader implements Callable {

    public final TileCache cache;
    public final long key;
    public final int tileX;
    public final int tileY;
    public final int zoom;

    public TileCacheLoader(TileCache cache, long key, int zoom, int tileX, int tileY) {
        this.cache = cache;
        this.key = key;
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    @Override
    public final Object call() throws IOException {
        var cache = this.cache;
        try {
            // The fetch runs without the cache lock held.
            byte[] tile = TileFetcher.fetchTile("openmaptiles", zoom, tileX, tileY);
            synchronized (cache) {
                int bytes = Math.max(1024, tile.length);
                // After close, or when larger than the whole limit, the tile is still returned but
                // not stored.
                if (!cache.closed && bytes <= cache.maxSize) {
                    // Evict the least recently used tiles until the new one fits
                    var values = cache.entries.values().iterator();
                    // E.g. with 8,000,000 of 8,388,608 used, a 500,000 byte tile evicts until
                    // 7,888,608 or less is used.
                    while (cache.size > cache.maxSize - bytes) {
                        cache.size -= Math.max(1024, ((byte[]) values.next()).length);
                        values.remove();
                    }
                    cache.entries.put(key, tile);
                    cache.size += bytes;
                }
            }
            return tile;
        } finally {
            synchronized (cache) {
                cache.pending.remove(key);
            }
        }
    }
}
