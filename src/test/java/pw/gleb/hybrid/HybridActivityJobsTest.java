/*
 * Runs HybridActivity under Robolectric, one test per job the app does: startup, globe and
 * flat-map tile loading, drag and fling, the settings menu, labels and roads over satellite,
 * vector names, KML files, the nearest-place popup, backdrop and light, offline behaviour and
 * recreation. Each test writes tile fixtures into the temp folder from JobTestBase, so the local
 * server has them before start(). It then changes the camera or a setting and uses await to poll
 * until the server's request log or the activity's fields show the effect. The helpers here place
 * fixtures around a point and wait until loads go quiet.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import app.geo.GeometryShape;
import app.geo.Tag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** One test per job of the app, each started from HybridActivity. */
@RunWith(RobolectricTestRunner.class)
public class HybridActivityJobsTest extends JobTestBase {
    /**
     * Degrees. The short putAround centres its fixtures here, and the tests rely on the activity's
     * camera starting at this point.
     */
    static final double VIENNA_LON = 16.37, VIENNA_LAT = 48.21;

    /** Serves tiles of a source at zoom z over the area around the start camera. */
    void putAround(String source, int z, byte[] bytes) throws Exception {
        putAround(source, z, VIENNA_LON, VIENNA_LAT, bytes);
    }

    void putAround(String source, int z, double lon, double lat, byte[] bytes) throws Exception {
        // Turns lon/lat into a tile column and row at zoom z, with n tiles per side. For example,
        // at z = 15, n = 32768 and lon 16.37 gives (196.37 / 360) * 32768 ≈ 17874.03, so cx =
        // 17874. cy comes from MapCamera.latitudeToY scaled the same way.
        int n = 1 << z, cx = (int) ((lon + 180) / 360 * n), cy = (int) (MapCamera.latitudeToY(lat) * n);
        // Writes a 7 × 7 block, three tiles to each side of the centre tile, so the whole view and
        // small camera moves still find tiles.
        for (int x = cx - 3; x <= cx + 3; x++)
            for (int y = cy - 3; y <= cy + 3; y++) TileFixtures.put(root, source, z, x, y, bytes);
    }

    /** Lets the loads in flight finish: the server sees no new request for half a second. */
    void settle() throws InterruptedException {
        // n holds the request count from the previous round and starts at -1, so the first round
        // never counts as quiet. still counts consecutive rounds with no new request. The loop
        // ends after 5 quiet rounds (about half a second) or after 60 rounds.
        for (int i = 0, n = -1, still = 0; i < 60 && still < 5; i++, n = server.requests().size()) {
            Thread.sleep(100);
            // The real sleep gives the loader threads time to work. Idling the main looper then
            // delivers whatever callbacks they posted to the main thread.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            still = server.requests().size() == n ? still + 1 : 0;
        }
    }

    void showFlatMap() {
        // Zoom 15.3 lies on the flat map; the tests assert camera.flat right after this.
        // applyCamera is needed because setting the field alone changes nothing on screen.
        a.camera.zoom = 15.3;
        a.applyCamera();
    }

    boolean flatRequested(String source) {
        // Matches paths such as "/google/15/...", so zoom 1 and zooms 10 to 19 count. The flat-map
        // fixtures here use zooms 13 to 15.
        return server.requests().stream().anyMatch(p -> p.startsWith("/" + source + "/1"));
    }

    @Test
    public void startJoinsEveryPart() {
        start();
        assertTrue(a.resumed);
        // Each of the four views must be a direct child of the activity's root.
        for (View v : new View[] {a.defold, a.map.mapView, a.labels, a.hud}) assertSame(a.root, v.getParent());
        assertEquals(1, a.map.slots.size());
        // The single slot at start is the same object as the setup in the current state.
        assertSame(a.map.slots.get(0), a.map.stateRef.get().setup);
        assertEquals("google", a.map.slots.get(0).sourceName);
        // Roads and place names over satellite are on by default.
        assertNotNull(a.map.roadLayer);
        assertNotNull(a.map.placeLayer);
        // The first HUD element is the "MAP" button that the settings tests tap.
        assertEquals("MAP", a.hud.scene.elements[0].id);
    }

    @Test
    public void globePresentsEsriTiles() throws Exception {
        start();
        // Waits for the globe to be ready, to have presented at least one tile, and for the HUD to
        // credit Esri. The esri tiles for zooms 0 to 3 come from JobTestBase.serveTiles.
        await("globe presented", () -> a.globe.status.ready && a.globe.status.presentedTiles > 0
                && a.hud.scene != null && "Esri".equals(a.hud.scene.creditText));
        assertTrue(requested("/esri/"));
        // A globe presented again for a new camera sends the flat map away.
        a.flatShown = true;
        a.map.mapView.setVisibility(View.VISIBLE);
        a.camera.zoom = 2.5;
        a.applyCamera();
        await("flat map hidden", () -> !a.flatShown && a.map.mapView.getVisibility() == View.GONE);
        assertTrue(a.globe.status.ready);
        // Moved away, the globe goes on past the tiles it presented to the finer levels of the new place.
        for (int z = 4; z <= 5; z++) putAround("esri", z, -58.4, -34.6, TileFixtures.png(0x2a5d8f));
        a.camera.centerLon = -58.4;
        a.camera.centerLat = -34.6;
        a.camera.zoom = 3.2;
        a.applyCamera();
        // At camera zoom 3.2 the globe must request levels 3 and 4 and settle on zoom 4.
        await("finer globe tiles", () -> requested("/esri/3/") && requested("/esri/4/") && a.globe.status.ready
                && a.globe.status.zoom == 4);
    }

    @Test
    public void flatMapLoadsTilesPastTheSwitchZoom() throws Exception {
        // Zoom-15 google tiles around the start, matching the 15.3 zoom that showFlatMap sets.
        putAround("google", 15, TileFixtures.png(0x3c6e3c));
        start();
        showFlatMap();
        assertTrue(a.camera.flat);
        assertEquals(View.VISIBLE, a.map.mapView.getVisibility());
        // A non-null tileKey means the view matched the wanted setup.
        assertNotNull(a.map.stateRef.get().tileKey);
        await("flat google tiles", () -> flatRequested("google"));
        // A new size gives a tile key of that size.
        a.onMapSize(a.width + 100, a.height - 50);
        assertEquals(a.width, a.map.stateRef.get().tileKey.width);
        assertEquals(a.height, a.map.stateRef.get().tileKey.height);
        // The host's GL thread: frames go through FrameRenderer until one resolves the wanted setup.
        FrameRenderer gl = new FrameRenderer(a.map.mapView, a.map.mapView.state);
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, a.width, a.height);
        // A frame is drawn on each poll, so at most 60 frames are tried before await fails.
        await("a resolved frame", () -> {
            gl.onDrawFrame(null);
            return a.map.activeRequest != null && a.map.activeRequest.resolved;
        });
        assertSame(a.map.slots.get(0), a.map.activeRequest.setup);
        // The resolved frame is the flat map's first detail frame: its credit shows.
        await("first detail frame", () -> {
            gl.onDrawFrame(null);
            return a.flatShown;
        });
        assertEquals("Google", a.hud.scene.creditText);
    }

    @Test
    public void dragAndFlingMoveTheCamera() throws Exception {
        start();
        double lon = a.camera.centerLon;
        // Down at x = 200, then six moves 15 px to the left (ending at 110), then up at 110.
        // Dragging left must raise the centre longitude by more than one degree.
        touch(MotionEvent.ACTION_DOWN, 200, 235);
        for (int i = 1; i <= 6; i++) {
            // Gives each move a distinct, later timestamp, which the fling needs to compute a
            // velocity.
            SystemClock.sleep(8);
            touch(MotionEvent.ACTION_MOVE, 200 - 15 * i, 235);
        }
        double dragged = a.camera.centerLon;
        assertTrue("drag left moves east: " + lon + " -> " + dragged, dragged > lon + 1);
        touch(MotionEvent.ACTION_UP, 110, 235);
        // Releasing while the finger is still moving starts inertia. Ten 16 ms looper steps then
        // let it run for a while.
        assertTrue(a.inertia);
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertTrue("fling keeps moving: " + dragged + " -> " + a.camera.centerLon, a.camera.centerLon > dragged + 0.5);
        // Two 10 px moves 10 ms apart are 1000 px/s.
        gesture.VelocityTracker tracker = new gesture.VelocityTracker();
        // Samples at x = 0, 10, 20 at times 1000, 1010, 1020 ms. That is 10 px every 10 ms, so the
        // x velocity is 1000 px/s.
        for (int i = 0; i <= 2; i++) tracker.addSample(10 * i, 0, 1000 + 10 * i);
        assertEquals(1000f, tracker.calculateVelocity(tracker.xDeltas), 0.01f);
    }

    @Test
    public void settingsMenuChangesTheMap() {
        start();
        tap("MAP");
        assertEquals(SettingsPage.MAP, a.page);
        // Opens the layers section and picks the osm source. Road and place layers then go away,
        // because they belong to satellite only.
        tap(MenuSection.LAYERS.key);
        tap("osm");
        assertEquals("osm", a.map.stateRef.get().setup.sourceName);
        // Roads and names are drawn over satellite only.
        assertNull(a.map.roadLayer);
        tap("google");
        assertNotNull(a.map.roadLayer);
        tap(MenuSection.OVERLAYS.key);
        // Turning the transportation overlay off clears a.roads and removes the road layer, even
        // over google.
        tap("transportation");
        assertFalse(a.roads);
        assertNull(a.map.roadLayer);
        tap(MenuSection.LAYERS.key);
        tap("openmaptiles");
        tap(MenuSection.STYLES.key);
        // The DARK style becomes the setup's sourceType, and the source name stays openmaptiles.
        tap("DARK");
        assertEquals(VectorStyle.DARK, a.map.stateRef.get().setup.sourceType);
        assertEquals("openmaptiles", a.map.stateRef.get().setup.sourceName);
    }

    @Test
    public void labelsOverSatelliteArePlacedWithoutOverlap() throws Exception {
        // A place layer with three cities in 4096-unit tile coordinates. Gamma, at (920, 3010),
        // lies 20 and 10 units from Alpha at (900, 3000), so their labels would collide.
        byte[] tile = TileFixtures.vectorTile("place", TileFixtures.list(
                TileFixtures.place(900, 3000, "city", "Alpha", 1), TileFixtures.place(2100, 3800, "city", "Beta", 2),
                TileFixtures.place(920, 3010, "city", "Gamma", 5)));
        // Puts the same tile at every position of zooms 2 and 3 (16 and 64 tiles), so any tile the
        // overlay asks for exists.
        for (int z = 2; z <= 3; z++)
            for (int x = 0; x < 1 << z; x++)
                for (int y = 0; y < 1 << z; y++) TileFixtures.put(root, "openmaptiles", z, x, y, tile);
        start();
        // The host makes the overlay's texture available.
        a.labels.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), a.width, a.height);
        // Cities of rank 1 and 2 show from zoom 3, still on the globe.
        a.camera.zoom = 4;
        a.applyCamera();
        assertFalse(a.camera.flat);
        // Vienna, under the camera, lies in tile 3/4/2; Gamma sits on Alpha and gives way.
        await("labels placed", () -> a.labels.labelCount >= 2);
        List<String> placed = new ArrayList<>();
        // Checks every pair of placed labels. Two boxes are apart when one's right edge is at or
        // left of the other's left edge, or one's bottom is at or above the other's top.
        for (int i = 0; i < a.labels.labelCount; i++) {
            LabelSlot2 p = a.labels.labelMarks[i];
            placed.add(p.text);
            for (int j = 0; j < i; j++) {
                LabelSlot2 q = a.labels.labelMarks[j];
                assertTrue("overlap " + p.text + " " + q.text,
                        p.right <= q.left || q.right <= p.left || p.bottom <= q.top || q.bottom <= p.top);
            }
        }
        assertTrue(placed.toString(), placed.contains("Alpha") && placed.contains("Beta") && !placed.contains("Gamma"));
        assertTrue(requested("/openmaptiles/3/4/2"));
        // The texture goes and a new one comes: the overlay's worker releases the old one and draws on the new.
        app.tile.TileDecoder old = a.labels.surfaceSlot;
        // Per the TextureView contract, returning false means the overlay, not the view, takes on
        // releasing the texture.
        assertFalse(a.labels.onSurfaceTextureDestroyed((android.graphics.SurfaceTexture) old.target));
        a.labels.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), a.width, a.height);
        // renderState is the last draw the overlay made. It must use the new surfaceSlot and have
        // placed at least two labels.
        await("labels on the new texture", () -> a.labels.renderState != null
                && a.labels.renderState.request.decoder == a.labels.surfaceSlot && a.labels.renderState.labelCount >= 2);
        // The old texture's release is posted to the worker and may run after that draw.
        await("old surface released", () -> !((android.view.Surface) old.data).isValid());
        // The activity's end releases the overlay's surface and drops its cached tiles.
        android.view.Surface surface = (android.view.Surface) a.labels.surfaceSlot.data;
        // Full teardown of the activity. The controller is then set to null, so JobTestBase.close
        // does not destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;
        // Waits up to 2 s for the worker thread to end before checking that the surface was
        // released.
        a.labels.workerThread.join(2000);
        assertFalse(surface.isValid());
        assertTrue(a.labels.tileCache.isEmpty());
    }

    @Test
    public void roadsOverSatelliteBecomeFragments() throws Exception {
        // One primary road running straight across the tile's middle, at y = 2048, from x = 0 to
        // 4096. It is written at zooms 13 to 15 around the start.
        byte[] roads = TileFixtures.vectorTile("transportation",
                TileFixtures.list(TileFixtures.road("primary", 0, 2048, 4096, 2048)));
        for (int z = 13; z <= 15; z++) putAround("openmaptiles", z, roads);
        start();
        showFlatMap();
        HybridLayer layer = a.map.roadLayer;
        // Passes once a visible tile of the road layer's source carries an Integer payload greater
        // than zero.
        await("road shapes", () -> layer.source.c.visible.stream().anyMatch(t -> t.data() != null
                && t.data().payload instanceof Integer && (Integer) t.data().payload > 0));
    }

    @Test
    public void vectorMapNamesTurnRussian() throws Exception {
        // Aberdeen, in the English-rules outline, is named by placenames/en.tsv.
        int z = 14, n = 1 << z;
        // Fractional tile position of the point at z = 14. The integer parts pick the tile, and
        // the remainders times 4096 place the city inside it.
        double fx = (-2.0943 + 180) / 360 * n, fy = MapCamera.latitudeToY(57.1497) * n;
        int x = (int) fx, y = (int) fy;
        TileFixtures.put(root, "openmaptiles", z, x, y, TileFixtures.vectorTile("place", TileFixtures.list(
                TileFixtures.place((int) ((fx - x) * 4096), (int) ((fy - y) * 4096), "city", "Aberdeen", 1))));
        start();
        a.layer = "openmaptiles";
        // Switches to the openmaptiles vector map, so the current setup's tileLayer is the vector
        // layer.
        a.applyLayer();
        HybridLayer vector = a.map.stateRef.get().setup.tileLayer;
        // Reaches the decoder through the vector layer's first sublayer.
        app.tile.TileDecoder decoder = (app.tile.TileDecoder) ((E.c_2) vector.sublayers[0]).l;
        List<String> names = new ArrayList<>();
        // A task that overrides source() to return null and processGeometry to record the value of
        // every "name" tag. This lets the decoded output be read directly.
        app.tile.TileTask sink = new app.tile.TileTask(vector.source) {
            @Override
            protected P.b_2 source() {
                return null;
            }

            @Override
            public void processGeometry(GeometryShape shape) {
                for (int i = 0; i < shape.tags.size; i++) {
                    Tag t = shape.tags.items[i];
                    if (t.key.equals("name")) names.add(t.value);
                }
            }
        };
        // The names are asserted right after this call returns, so the test relies on decodeTile
        // having fed the sink by then.
        decoder.decodeTile(new app.tile.Tile(null, x, y, z), sink);
        assertEquals(List.of("Абердин"), names);
        // A height with a unit counts as missing, so the 4 levels give the building its height.
        y.b_2 building = new y.b_2();
        building.i.a(new y.f_2("height", "12 m"));
        building.i.a(new y.f_2("building:levels", "4"));
        // Four points: i = 0 to 3 give (0,0), (1,0), (0,1), (1,1).
        for (int i = 0; i < 4; i++) building.addPoint(i % 2, i / 2);
        B.g_2 tile = new B.g_2(x, y, (byte) z);
        // The call must accept the building. The state that BuildingLayer then holds for this tile
        // must read 4 vertices.
        assertTrue(vector.topRender.a(tile, building, new O.f_2(0, new float[12])));
        assertEquals(4, ((J.r_2) BuildingLayer.getState(tile).c).vertices);
    }

    @Test
    public void kmlOverlayAndItsError() throws Exception {
        // The good file holds a line from 10,50 to 12,52. In the bad file the second coordinate
        // has a longitude but no latitude.
        File good = new File(root, "route.kml"), bad = new File(root, "bad.kml");
        Files.writeString(good.toPath(), "<kml><Placemark><LineString><coordinates>10,50 12,52</coordinates>"
                + "</LineString></Placemark></kml>", StandardCharsets.UTF_8);
        Files.writeString(bad.toPath(), "<kml><Placemark><LineString><coordinates>0,0 10</coordinates>"
                + "</LineString></Placemark></kml>", StandardCharsets.UTF_8);
        // Opens the good file as if another app had sent it with ACTION_VIEW.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(good)));
        await("overlay", () -> a.kml != null);
        assertSame(a.kml, a.map.overlaySource);
        assertNotNull(a.map.stateRef.get().overlayLayer);
        // 11 is the midpoint of longitudes 10 and 12, so the camera is centred on the route.
        assertEquals(11, a.camera.centerLon, 0.01);
        assertEquals("route.kml", a.fileNote);
        // The bad file goes through openKml on the running activity. Its error text replaces the
        // file name in fileNote.
        a.openKml(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)));
        await("error", () -> a.fileNote.equals("Неполные координаты"));
    }

    @Test
    public void nearestPlaceAndPopupClose() throws Exception {
        start();
        // Down and up at the same point with no move counts as a tap, which asks for the nearest
        // place.
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        await("nearest place", () -> Arrays.stream(a.hud.scene.elements).anyMatch(e -> e.id.equals("point")));
        assertTrue(a.pointText, Arrays.stream(PlaceNameIndex.DIRECTION_NAMES).anyMatch(a.pointText::contains));

        tap("MAP");
        tap(MenuSection.LAYERS.key);
        assertEquals(MenuSection.LAYERS, a.section);
        // A second tap on the open section closes it. The popup's close runs for durationMs, and
        // 20 ms more lets it finish before the section reads NONE and the popup is gone.
        tap(MenuSection.LAYERS.key);
        ShadowLooper.idleMainLooper(a.popup.durationMs + 20, TimeUnit.MILLISECONDS);
        assertEquals(MenuSection.NONE, a.section);
        assertNull(a.popup);
        assertFalse(Arrays.stream(a.elements).anyMatch(e -> e.type.equals("profile")));
    }

    @Test
    public void settingsPageBackdropLayoutAndLight() {
        start();
        tap("MAP");
        // Two 256 × 256 RGBA buffers, one all 0 and one all 255.
        byte[] black = new byte[256 * 256 * 4], white = new byte[256 * 256 * 4];
        Arrays.fill(white, (byte) 255);
        HybridActivity.forwardSettingsBackdrop(a, a.backdropRequest, black);
        // The settings-backdrop path posts its result, so the looper must run before backdropDark
        // is set. The capture path below sets it at once.
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, a.backdropDark);
        assertTrue(a.hud.scene.dark);
        HybridActivity.forwardBackdropCapture(a, a.backdropRequest, a.map, white);
        assertEquals(Boolean.FALSE, a.backdropDark);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Marker glass = a.map.overlay.items[0];
        // The glass panel is at most 360 dp tall (converted to px) and sits at the bottom. For
        // example, with height 1000 and density 2, h is 720 and y is 280.
        float h = Math.min(a.height, 360 * a.map.density);
        assertEquals(a.height - h, glass.y, 0.01);
        HybridActivity.forwardPanelLight(a, 0.3f, 0.8f);
        assertEquals(3, a.map.overlay.items[0].color);
        // Held upright in landscape, gravity runs along the device's x axis; the light goes to the
        // screen's top when turned left (90) and to its bottom when turned right (270).
        android.hardware.SensorEvent upright = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_GRAVITY))
                .setValues(new float[] {9.80665f, 0, 0}).build();
        // Only the display rotation changes between the two checks; the gravity event stays the
        // same.
        shadowOf(a.hud.getDisplay()).setRotation(android.view.Surface.ROTATION_90);
        a.light.onSensorChanged(upright);
        assertEquals(0.05f, a.lightY, 0.001f);
        shadowOf(a.hud.getDisplay()).setRotation(android.view.Surface.ROTATION_270);
        a.light.onSensorChanged(upright);
        assertEquals(0.95f, a.lightY, 0.001f);
    }

    @Test
    public void offlineStopsFetchingAndNetworkBackReloads() throws Exception {
        start();
        showFlatMap();
        await("flat google tiles", () -> flatRequested("google"));
        settle();
        // The tiles are missing, so the ancestor fetches failed.
        LruCache<Long, TileTask> tasks = (LruCache<Long, TileTask>) a.map.slots.get(0).ancestorTiles.payload;
        assertTrue(tasks.snapshot().values().stream().anyMatch(t -> t.failedAt != 0));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Without active network info, canFetch reports offline. The network and info are saved
        // first so they can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(a.canFetch());
        // Offline the caches and failed entries are dropped, but nothing is fetched again.
        List<String> before = server.requests();
        // Clears failedAt in the same cached tasks but sends no request while offline. settle()
        // gives any stray load time to show up in the log.
        TileManager.clearCaches(a.map);
        settle();
        assertEquals(before, server.requests());
        assertTrue(tasks.snapshot().values().stream().allMatch(t -> t.failedAt == 0));
        shadowOf(cm).setActiveNetworkInfo(info);
        // Calls the callback the way the system would when the network returns. Only requests
        // logged after the saved count are searched for a new google fetch.
        a.map.networkCallback.onAvailable(network);
        await("reload", () -> server.requests().subList(before.size(), server.requests().size()).stream()
                .anyMatch(r -> r.startsWith("/google/")));
    }

    @Test
    public void stateSurvivesRecreationUntilTheDeadline() {
        start();
        a.layer = "osm";
        a.applyLayer();
        // On the flat map with no tiles, nothing but the deadline ends the wait.
        a.camera.centerLon = 16.5;
        a.camera.zoom = 15.3;
        HybridActivity old = a;
        controller.recreate();
        a = controller.get();
        assertNotSame(old, a);
        assertEquals("osm", a.layer);
        assertEquals(16.5, a.camera.centerLon, 1e-9);
        assertEquals(15.3, a.camera.zoom, 1e-9);
        assertTrue(a.restoring);
        assertNull(a.hud.scene);
        // With no osm tiles, only the restore deadline can end restoring; three seconds of looper
        // time passes it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(a.restoring);
        assertNotNull(a.hud.scene);
    }
}
