/*
 * Pairs a FutureTask fetching one tile with failedAt, which is set when that fetch fails.
 */
package pw.gleb.hybrid;

import java.util.concurrent.FutureTask;

public final class TileTask {
    public final FutureTask task;
    public volatile long failedAt;

    public TileTask(int zoom, int x, int y) {
        task = new FutureTask(new TileFetchTask3(this, x, y, zoom));
    }
}
