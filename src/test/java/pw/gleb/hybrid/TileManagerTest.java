/*
 * Checks two TileManager behaviours under Robolectric: how handleError turns a failure into a
 * retry code and counts and logs it, and how computeCacheLimit sizes a source's tile cache from
 * the view and the device memory. Every manager comes from manager(), so the shadowed memory
 * settings are in place before construction.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TileManagerTest {
    /**
     * get() without create() returns the activity without running its lifecycle. The shadow's
     * memory class and low-RAM flag must be set before the constructor, because cacheSize is
     * checked right after construction.
     */
    private static TileManager manager(int memoryClass, boolean lowRam) {
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).get();
        ShadowActivityManager shadow = shadowOf(activity.getSystemService(ActivityManager.class));
        shadow.setMemoryClass(memoryClass);
        shadow.setIsLowRamDevice(lowRam);
        return new TileManager(activity);
    }

    /**
     * Counts warnings under the AriadnaAtlas tag that start with "tile ", which the test reads as
     * handleError's first-error log.
     */
    private static long tileWarnings() {
        return ShadowLog.getLogsForTag("AriadnaAtlas").stream().filter(l -> l.msg.startsWith("tile ")).count();
    }

    @Test
    public void handleErrorRetriesTimeoutsThrottlingServerErrorsAndIoFailures() {
        TileManager m = manager(256, false);
        // The cases sit on the edges: 408, 429, 500 and 599 must give 4, while 400, 404, 499 and
        // 600 just outside must give 2.
        int[] retried = {408, 429, 500, 599};
        int[] given = {400, 404, 499, 600};
        for (int status : retried) assertEquals(4, m.handleError("google", new HttpStatusException(status)));
        for (int status : given) assertEquals(2, m.handleError("osm", new HttpStatusException(status)));
        assertEquals(4, m.handleError("osm", new IOException("reset")));
        assertEquals(2, m.handleError("osm", new IllegalStateException()));
        // Eight status errors plus the IOException and the IllegalStateException make ten counted
        // calls.
        assertEquals(10, m.errorCount.get());
        // Interruption gives 4 and is neither counted nor logged, whatever the exception.
        assertEquals(4, m.handleError("osm", new InterruptedException()));
        // Setting the thread's interrupt flag makes even a plain exception count as interruption.
        // Thread.interrupted() below clears the flag again so it does not reach later code on the
        // runner thread.
        Thread.currentThread().interrupt();
        assertEquals(4, m.handleError("osm", new IllegalStateException()));
        Thread.interrupted();
        assertEquals(10, m.errorCount.get());
        // Only the first error of the manager's life is logged.
        assertEquals(1, tileWarnings());
        assertEquals("tile google", ShadowLog.getLogsForTag("AriadnaAtlas").stream()
                .filter(l -> l.msg.startsWith("tile ")).findFirst().get().msg);
        // Once closed the counter stays put.
        m.stateRef.set(TileManager.EMPTY_STATE);
        assertEquals(4, m.handleError("osm", new InterruptedIOException()));
        assertEquals(10, m.errorCount.get());
    }

    @Test
    public void cacheLimitFollowsViewSizeAndMemoryBudget() {
        TileManager big = manager(512, false);
        // A memory class of 512 on a normal device gives a 256-entry budget, which caps every
        // limit below.
        assertEquals(256, big.cacheSize);
        // Raster sources count 256 px tiles over the tile buffer.
        big.tileBufferWidth = 1080;
        big.tileBufferHeight = 1920;
        // A 1080 by 1920 buffer gives a raster source 210 entries, under the 256 budget.
        assertEquals(210, big.computeCacheLimit("google"));
        // The vector group reads the map size instead, and gets at most 128.
        assertEquals(24, big.computeCacheLimit("openmaptiles"));
        big.mapWidth = big.mapHeight = 4000;
        assertEquals(128, big.computeCacheLimit("openmaptiles"));
        big.tileBufferWidth = big.tileBufferHeight = 0;
        assertEquals(24, big.computeCacheLimit("osm"));

        // A low-RAM device halves 192 to 96; the vector group gets half of that.
        TileManager low = manager(192, true);
        assertEquals(96, low.cacheSize);
        low.tileBufferWidth = 1080;
        low.tileBufferHeight = 1920;
        low.mapWidth = low.mapHeight = 4000;
        // On the low-RAM manager the 96 budget caps google's 210, and the vector group is capped
        // at 48, half of 96.
        assertEquals(96, low.computeCacheLimit("google"));
        assertEquals(48, low.computeCacheLimit("openmaptiles"));

        // The budget never drops under 16 entries.
        assertEquals(16, manager(8, false).computeCacheLimit("esri"));
    }
}
