/*
 * Fetches and decodes one tile from the "google" source at the given zoom, x and y. On an
 * IOException it records the elapsed-realtime failure time on its TileTask, then rethrows it, so
 * the FutureTask completes with that exception.
 */
package pw.gleb.hybrid;

import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class TileFetchTask3 implements Callable {
    public final TileTask holder;
    public final int x;
    public final int y;
    public final int zoom;

    public TileFetchTask3(TileTask holder, int x, int y, int zoom) {
        this.holder = holder;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    @Override
    public final Object call() throws IOException {
        try {
            return TileFetcher.decodeTile(TileFetcher.fetchTile("google", zoom, x, y));
        } catch (IOException e) {
            // Remember when the fetch failed
            holder.failedAt = SystemClock.elapsedRealtime();
            throw e;
        }
    }
}
