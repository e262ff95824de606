/*
 * Sets up each job test. Before it, zoom 0 to 3 esri tiles are written for the whole world into a
 * temp folder, and a local TileServer is started over it. start() builds HybridActivity through
 * Robolectric and keeps it in a. After the test, the activity is torn down if a test still holds
 * its controller, and the server is closed. await, touch and tap drive and observe the activity
 * from the tests.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tileserver.TileServer;

/** Shared setup of the job tests: a tile folder, the local server over it, the activity and a bounded poll. */
abstract class JobTestBase {
    File root;
    TileServer server;
    ActivityController<HybridActivity> controller;
    HybridActivity a;

    @Before
    public void serveTiles() throws Exception {
        root = Files.createTempDirectory("tiles").toFile();
        // Every tile of zooms 0 to 3: 1 + 4 + 16 + 64 = 85 tiles.
        for (int z = 0; z <= 3; z++)
            for (int x = 0; x < 1 << z; x++)
                for (int y = 0; y < 1 << z; y++) TileFixtures.put(root, "esri", z, x, y, TileFixtures.png(0x2a5d8f));
        server = TileFixtures.serve(root);
    }

    @After
    public void close() {
        // A test that destroys the activity itself sets controller to null, so it is skipped here.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    HybridActivity start() {
        return start(null);
    }

    HybridActivity start(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(HybridActivity.class, intent).setup();
        return a = controller.get();
    }

    /** Runs the main looper and the clock until the condition holds, for at most about 5 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round idles 80 ms of looper time, checks the condition, then sleeps 80 ms of real
        // time. Sixty rounds come to about 4.8 s.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            Thread.sleep(80);
        }
        fail("timed out waiting for " + what);
    }

    boolean requested(String prefix) {
        return server.requests().stream().anyMatch(p -> p.startsWith(prefix));
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, and the meta state is 0. The event is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the centre of the HUD element with this id. */
    void tap(String id) {
        for (DrawElement e : a.elements) {
            if (!e.id.equals(id)) continue;
            // Element coordinates are in dp. Multiplying by density gives the pixel centre that
            // the touch needs.
            float d = a.map.density, x = (e.x + e.width / 2) * d, y = (e.y + e.height / 2) * d;
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_UP, x, y);
            return;
        }
        fail("no element " + id);
    }
}
