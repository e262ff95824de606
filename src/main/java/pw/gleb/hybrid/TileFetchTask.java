package pw.gleb.hybrid;

import android.os.SystemClock;

import java.io.IOException;

/** Loads the settlement labels of one OpenMapTiles tile and hands them to the overlay's worker. */
public final class TileFetchTask implements Runnable {
    public final SatelliteOverlay renderer;
    public final RenderRequest snapshot;
    /** zoom << 32 | x << 16 | y */
    public final long tileKey;

    public TileFetchTask(SatelliteOverlay renderer, RenderRequest snapshot, long tileKey) {
        this.renderer = renderer;
        this.snapshot = snapshot;
        this.tileKey = tileKey;
    }

    @Override
    public void run() {
        int z = (int) (tileKey >>> 32);
        int x = (int) (tileKey >>> 16) & 0xFFFF;
        int y = (int) tileKey & 0xFFFF;
        OverlayResult result = new OverlayResult();
        try {
            result.labels = SatelliteOverlay.decodeLabels(z, x, y, TileFetcher.fetchTile("openmaptiles", z, x, y));
        } catch (IOException e) {
            // tiles stays null; a request made 10 s from now may fetch it again
            result.retryAt = SystemClock.uptimeMillis() + 10_000L;
        }
        renderer.workerHandler.post(() -> renderer.onTilesLoaded(snapshot.generation, tileKey, result));
    }
}
