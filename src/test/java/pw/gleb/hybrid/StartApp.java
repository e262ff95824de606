/*
 * A run-and-print harness with no assertions. It fills a temporary folder with solid-colour PNG
 * tiles for two sources at zooms 0 to 3 and serves them through TileServer, whose setup also
 * points the app's tile setting at it. It then builds HybridActivity through setup and pumps the
 * main looper for about two seconds. It prints the view tree, camera, globe status, HUD elements
 * and tile request counts per source, and finally takes the activity down.
 */
package pw.gleb.hybrid;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import tileserver.TileServer;

/**
 * The start: runs HybridActivity in its host, Robolectric, through create, start and resume, with the
 * local tile server serving tiles made here, then prints what the activity shows. Run with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The temporary folder is not deleted after the run.
        File root = Files.createTempDirectory("tiles").toFile();
        // Each zoom has 1 << z tiles per side, so 1 + 4 + 16 + 64 = 85 tiles per source.
        for (int z = 0; z <= 3; z++) {
            for (int x = 0; x < 1 << z; x++) {
                for (int y = 0; y < 1 << z; y++) {
                    TileFixtures.put(root, "esri", z, x, y, TileFixtures.png(0x2a5d8f));
                    TileFixtures.put(root, "google", z, x, y, TileFixtures.png(0x3c6e3c));
                }
            }
        }
        // The server closes only after the activity is destroyed inside the block.
        try (TileServer server = TileFixtures.serve(root)) {
            ActivityController<HybridActivity> controller = Robolectric.buildActivity(HybridActivity.class).setup();
            HybridActivity activity = controller.get();
            // Twenty rounds of a 100 ms sleep followed by idling let background tile loads post
            // their results to the main thread.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("views:");
            print(activity.getWindow().getDecorView(), "  ");
            MapCamera camera = activity.camera;
            System.out.println("camera: lon " + camera.centerLon + " lat " + camera.centerLat + " zoom " + camera.zoom);
            MapStatus status = activity.globe.status;
            System.out.println("globe: presented " + status.presentedTiles + " zoom " + status.zoom + " ready " + status.ready);
            FrameState scene = activity.hud.scene;
            System.out.println("hud: layer " + scene.layerId + ", " + scene.elements.length + " elements");
            for (DrawElement e : scene.elements) System.out.println("  " + e.type + " " + e.id + " '" + e.text + "'");
            java.util.Map<String, Integer> bySource = new java.util.TreeMap<>();
            // Request paths begin with a slash, so element 1 of the split is the source. TreeMap
            // prints the sources in sorted order.
            for (String path : server.requests()) bySource.merge(path.split("/")[1], 1, Integer::sum);
            System.out.println("tile requests by source: " + bySource);
            // Takes the activity through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Prints each view with its size, indents two more spaces per level, and marks any view that
     * is not VISIBLE as hidden.
     */
    static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
