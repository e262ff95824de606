package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPlacementTaskTest {
    private static final int W = 1080, H = 1920;
    private final MapCamera camera = new MapCamera();

    /** A label whose place shows at screen pixel (x, y) of the globe view. */
    private Label at(String name, int order, int minZoom, float x, float y) {
        double[] lonLat = camera.screenToLatLon(x, y, W, H, false);
        return new Label(name, order, minZoom, (lonLat[0] + 180) / 360, MapCamera.latitudeToY(lonLat[1]));
    }

    @Test
    public void placesLabelsInOrderWithoutOverlapsDuplicatesOrReservedBoxes() {
        camera.zoom = 6;
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).get();
        SatelliteOverlay overlay = new SatelliteOverlay(activity);
        // Marks a fetch as outstanding, so no retry fetches the tiles listed below.
        overlay.scheduled = true;
        try {
            // The box left of centre is reserved, as the HUD reserves its panels.
            int[] boxes = {200, 900, 420, 1020};
            overlay.pendingRequest = new RenderRequest(camera.centerLon, camera.centerLat, camera.zoom, W, H,
                    new app.tile.TileDecoder(new SurfaceTexture(0)), boxes, 0, 0);
            // A first pass with nothing cached lists the visible tile keys.
            overlay.drawTask.run();
            // Tiles two levels above zoom 6, nearest first: the centre (16.37, 48.21) lies in tile 8, 5 of zoom 4.
            assertEquals((4L << 32) | (8 << 16) | 5, overlay.visibleTileKeys[0]);
            OverlayResult result = new OverlayResult();
            result.labels = new Label[] {
                at("Вена", 0, 3, 540, 960),
                at("Брно", 1, 3, 545, 965),
                at("ВЕНА", 2, 3, 600, 960),
                at("Линц", 3, 9, 540, 700),
                at("Зальцбург", 4, 3, 300, 960),
                at("Грац", 5, 3, 540, 1200),
            };
            overlay.tileCache.put(overlay.visibleTileKeys[0], result);
            overlay.drawTask.run();

            assertEquals(2, overlay.labelCount);
            LabelSlot2 first = overlay.labelMarks[0], second = overlay.labelMarks[1];
            assertEquals("Вена", first.text);
            assertEquals(540, first.x, 0.01);
            assertEquals(960, first.y, 0.01);
            assertEquals(15.5f, first.textSize, 0);
            assertEquals("Грац", second.text);
            assertEquals(1200, second.y, 0.01);
            // The box is the text width plus 3.5 dp padding each side, centred on the place.
            assertEquals(540 - first.left, first.right - 540, 0.01);
            assertEquals(overlay.labelPaint.measureText("Вена") / 2 + 3.5f, first.right - 540, 0.01);
        } finally {
            overlay.workerThread.quit();
            overlay.executor.shutdownNow();
        }
    }
}
