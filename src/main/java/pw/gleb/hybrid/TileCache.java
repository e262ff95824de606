/*
 * Caches fetched tile bytes by zoom, x and y, keeping an accounted size within 8 MiB where each
 * tile counts as at least 1024 bytes. On a miss the calling thread runs a FutureTask around a
 * TileCacheLoader, and other callers for the same key wait on that task through the pending map
 * instead of fetching again. The maps and size are guarded by this object's monitor, which the
 * loader also takes.
 */
package pw.gleb.hybrid;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class TileCache {

    // Access-ordered, so iteration starts at the least recently used tile
    public final LinkedHashMap entries = new LinkedHashMap(16, 0.75f, true);
    /**
     * Loads in flight by key; the loader removes its own entry when it ends.
     */
    public final HashMap  pending = new HashMap ();
    public final int maxSize;
    public final TileSourceConfig source;
    public int size;
    public boolean closed;

    public TileCache(TileSourceConfig source) {
        maxSize = 8 << 20;
        this.source = source;
    }

    public final byte[] get(int zoom, int x, int y) throws IOException {
        // Keys stay distinct while x and y are below 2^20.
        long key = (long) zoom << 40 | (long) x << 20 | y;
        FutureTask task;
        boolean owner;
        synchronized (this) {
            if (closed) {
                throw new IOException("OpenMapTiles source closed");
            }
            byte[] cached = (byte[]) entries.get(key);
            if (cached != null) {
                return cached;
            }
            // Share a fetch already running for the same tile
            task = (FutureTask) pending.get(key);
            owner = task == null;
            if (owner) {
                task = new FutureTask(new TileCacheLoader(
                        this,
                        key,
                        zoom,
                        x,
                        y
                ));
                pending.put(key, task);
            }
        }
        // Only the creating thread runs the load, outside the lock, so other keys are not held up.
        if (owner) {
            task.run();
        }
        try {
            return (byte[]) task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for an OpenMapTiles parent");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new IOException("OpenMapTiles parent fetch", cause);
            }
        }
    }

    public final synchronized void remove(int zoom, int x, int y, byte[] expected) {
        long key = (long) zoom << 40 | (long) x << 20 | y;
        // Removes only if the key still maps to this very array, then subtracts the same accounted
        // size the loader added.
        if (entries.remove(key, expected)) {
            size -= Math.max(1024, expected.length);
        }
    }

}
