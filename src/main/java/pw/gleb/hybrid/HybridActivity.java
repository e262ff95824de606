/*
 * Builds a stacked view tree of the engine surface, the flat map, the label overlay and the HUD,
 * and drives all of them from one MapCamera. Touch input pans, pinches and flings the camera, and
 * applyCamera routes each change to the globe or the flat map depending on camera.flat. Taps on
 * HUD elements change source, style, overlays and render mode. rebuildScene then lays out a fresh
 * list of DrawElements and passes their boxes to the label overlay. KML parsing, place lookups and
 * backdrop captures run off the main thread. They come back through request ids drawn from one
 * counter, and results whose id is no longer current are dropped. Camera and settings survive
 * recreation through the saved Bundle, and the HUD stays blank until the restored view has drawn
 * or a deadline passes.
 */
package pw.gleb.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.RoundedCorner;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import gesture.TwoPointerGesture;
import input.MotionInput;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's start: hosts the globe surface, the flat map, the label overlay and the HUD, and joins them. */
public final class HybridActivity extends Activity {
    /**
     * Used as the update function of tokens, giving each KML load and backdrop capture a new
     * request id.
     */
    static final ZoomMapper TOKENS = new ZoomMapper();
    /**
     * Source ids, parallel to LAYER_NAMES; "google" is treated as the satellite source and
     * "openmaptiles" as the only one with selectable styles.
     */
    static final String[] LAYERS = {"google", "osm", "openmaptiles"};
    static final String[] LAYER_NAMES = {"Спутник", "OSM", "Векторная"};
    /**
     * Only OVERLAYS[0] toggles roads; tap treats any other overlay id as the place-names toggle.
     */
    static final String[] OVERLAYS = {"transportation", "place"};
    static final String[] OVERLAY_NAMES = {"Дороги", "Населённые пункты"};
    /**
     * Indexed by VectorStyle ordinal in rebuildScene, so it must follow VectorStyle.values() order
     * and be at least that long.
     */
    static final String[] STYLE_NAMES = {"Обычный", "Тёмный", "Светлый"};

    public SurfaceView defold;
    /**
     * volatile, so a read on another thread sees the latest overlay assigned on the main thread.
     */
    public volatile KmlOverlay kml;
    public TileManager map;
    GlobeTiles globe;
    SatelliteOverlay labels;
    MapTextureView hud;
    TiltLightController light;
    FlingScroller fling;
    TwoPointerGesture pinch;
    PlaceNameIndex places;
    FrameLayout root;
    TileDecoder snapshotter;
    final MapCamera camera = new MapCamera();
    /**
     * One thread, so KML parses and place lookups run one at a time in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    final ExecutorService glass = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by kmlRequest and backdropRequest; a fresh value per request makes callbacks of older
     * requests fail their equality checks.
     */
    final AtomicInteger tokens = new AtomicInteger();
    /**
     * Ends a restore wait that no drawn frame has ended; onCreate posts it and endRestore always
     * removes it.
     */
    final ActivityTask restoreDeadline = new ActivityTask(this, -1);
    /**
     * Posted by openSection when a hide starts and removed before every section change, so a stale
     * close cannot shut a newly opened section.
     */
    final ActivityTask popupClose = new ActivityTask(this, 1);
    /**
     * inertiaFrame is posted by startFling and forwardInertiaFrame, layoutFrame only through
     * postLayout.
     */
    final FrameDispatcher inertiaFrame = new FrameDispatcher(this, 0), layoutFrame = new FrameDispatcher(this, 1);

    /**
     * pointText is the nearest-place hint, empty when none shows; pressed is the id of the element
     * under the last touch-down.
     */
    String layer = "google", pointText = "", fileNote = "", pressed = "";
    VectorStyle style = VectorStyle.STANDARD;
    /**
     * restoring blanks the HUD scene until endRestore; flatShown selects the flat map's credit
     * over the globe's.
     */
    boolean roads = true, placeNames = true, restoring, resumed, dragging, flatShown, inertia, layoutPosted;
    SettingsPage page;
    MenuSection section = MenuSection.NONE;
    FadeCurve popup, panel;
    /**
     * null until a captured backdrop is measured, and dark() then falls back to the source rule.
     */
    Boolean backdropDark;
    DrawElement[] elements = {};
    /**
     * width and height stay 0 until the first layout, and several methods do nothing until then;
     * cornerInset is a corner radius in pixels.
     */
    int width, height, sceneIndex, kmlRequest, backdropRequest, cornerInset;
    /**
     * Light position in the 0..1 range, starting at the centre; lightY sets the glass tint level.
     */
    float downX, downY, lightX = 0.5f, lightY = 0.5f;
    /**
     * Map point held under the touch focus during a drag; null when the touched screen point
     * misses the map.
     */
    double[] anchor;
    /**
     * Finger distance at the last zoom step; each move zooms by the log2 of the new-to-old ratio.
     */
    double pinchDistance;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        // The engine surface comes first: GlobeTiles attaches to the native globe that draws into it.
        defold = new SurfaceView(this);
        defold.getHolder().addCallback(new SurfaceRefreshCallback(this));
        System.loadLibrary("globestub");
        globe = new GlobeTiles(this, new ActivityTask(this, 2));
        map = new TileManager(this);
        map.onSetupShown = new ActivityTask(this, 3);
        map.density = getResources().getDisplayMetrics().density;
        labels = new SatelliteOverlay(this);
        hud = new MapTextureView(this);
        light = new TiltLightController(hud, new ActivityHolder(this));
        fling = new FlingScroller(this);
        pinch = new TwoPointerGesture(map.mapView.state);
        // Snapshots get their own looper thread, which onDestroy quits after posting the release.
        HandlerThread snapshots = new HandlerThread("AriadnaGlass");
        snapshots.start();
        snapshotter = new TileDecoder(new Handler(snapshots.getLooper()), glass);
        // Hidden at first; applyCamera shows it in flat mode and forwardGlobePresented hides it
        // again.
        map.mapView.setVisibility(View.GONE);
        // FrameLayout draws later children on top, so the order gives HUD over labels over flat
        // map over the globe surface.
        root.addView(defold);
        root.addView(map.mapView);
        root.addView(labels);
        root.addView(hud);
        // Records the rounded display corner radius, 0 without one; rebuildScene moves the credit
        // inward by it.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            RoundedCorner corner = WindowInsetsUtils.roundedCorner(insets);
            cornerInset = corner == null ? 0 : corner.getRadius();
            return insets;
        });
        // Reports the new width and height; onMapSize ignores calls where they did not change.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> onMapSize(r - l, b - t));
        setContentView(root);
        if (saved != null) {
            restoring = true;
            camera.centerLon = saved.getDouble("lon", camera.centerLon);
            camera.centerLat = saved.getDouble("lat", camera.centerLat);
            camera.zoom = saved.getDouble("zoom", camera.zoom);
            layer = saved.getString("layer", layer);
            // Read without a default: a missing key gives 0, the first VectorStyle; the ordinal
            // must match what onSaveInstanceState wrote.
            style = VectorStyle.values()[saved.getInt("style")];
            roads = saved.getBoolean("roads", true);
            placeNames = saved.getBoolean("places", true);
            map.renderMode = saved.getInt("mode", 1);
            // -1 stands for no open page, the same value onSaveInstanceState writes.
            int p = saved.getInt("page", -1);
            page = p < 0 ? null : SettingsPage.values()[p];
            // A restored page gets its panel curve at once, so updatePanel has a panel to draw
            // after the first layout.
            if (page != null) panel = new FadeCurve(true, false, 1f, SystemClock.uptimeMillis());
            // Waiting for the restored view gives up after this deadline.
            main.postDelayed(restoreDeadline, 3000);
        }
        // openKml does nothing unless the launching intent is a VIEW with data.
        applyLayer();
        openKml(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keys must match those read in onCreate; style and page go by ordinal, so reordering
        // those enums changes what a restore picks.
        out.putDouble("lon", camera.centerLon);
        out.putDouble("lat", camera.centerLat);
        out.putDouble("zoom", camera.zoom);
        out.putString("layer", layer);
        out.putInt("style", style.ordinal());
        out.putBoolean("roads", roads);
        out.putBoolean("places", placeNames);
        out.putInt("mode", map.renderMode);
        out.putInt("page", page == null ? -1 : page.ordinal());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        map.mapView.onResume();
        // The light controller runs only while a settings page is open.
        light.setEnabled(page != null);
        globe.refreshFrame();
    }

    @Override
    protected void onPause() {
        resumed = false;
        map.mapView.onPause();
        light.setEnabled(false);
        fling.stopFling();
        // Removing the queued frame callback and clearing inertia stops fling steps from moving
        // the camera while paused.
        Choreographer.getInstance().removeFrameCallback(inertiaFrame);
        inertia = false;
        globe.refreshFrame();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        TileManager m = map;
        // The map state becomes EMPTY_STATE, which makes later applyLayer and applyKml calls leave
        // it alone; the old state's overlay layer is released below.
        FrameKey state = m.stateRef.getAndSet(TileManager.EMPTY_STATE);
        if (m.networkAvailable) m.connectivityManager.unregisterNetworkCallback(m.networkCallback);
        for (TileLayerSetup slot : m.slots) m.releaseLayer(slot.tileLayer);
        m.slots.clear();
        for (HybridLayer extra : new HybridLayer[]{m.roadLayer, m.placeLayer, state.overlayLayer})
            if (extra != null) m.releaseLayer(extra);
        globe.destroyed = true;
        globe.workerHandler.post(new OverlayTask(globe, 0));
        // The label worker gets its surface release posted before quitSafely, which still runs
        // messages already due, so the release runs before the thread ends.
        labels.released = true;
        labels.executor.shutdownNow();
        labels.workerHandler.post(new SurfaceReleaseTask(labels, labels.surfaceSlot, 0));
        labels.workerThread.quitSafely();
        // The snapshot looper is shut down the same way: mark cancelled, post the release, then
        // quit safely.
        snapshotter.cancelled = true;
        glass.shutdownNow();
        snapshotter.handler.post(new ResourceReleaser(1, snapshotter));
        snapshotter.handler.getLooper().quitSafely();
        // shutdownNow interrupts a running KML parse or place lookup and drops queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Fetching runs only while the activity is resumed and a network is up. */
    public boolean canFetch() {
        // With no connectivity manager, the network counts as up.
        return resumed && (map.connectivityManager == null || map.connectivityManager.getActiveNetwork() != null);
    }

    public int mapWidth() {
        return width;
    }

    public int mapHeight() {
        return height;
    }

    /** The flat map has drawn its first detailed frame: its credit shows and a restore wait ends. */
    public void firstDetailFrame(TileManager m) {
        // Ignores calls from a replaced TileManager and calls made while the camera is on the
        // globe.
        if (m != map || !camera.flat) return;
        flatShown = true;
        endRestore();
        rebuildScene();
    }

    public static int nextToken(int token) {
        // Tokens are positive and never 0, so 0 can mean "no request".
        return token == Integer.MAX_VALUE ? 1 : token + 1;
    }

    public static void forwardShowPoint(HybridActivity a) {
        a.rebuildScene();
    }

    /** The section popup finished hiding: the section closes. */
    public static void forwardPopupClose(HybridActivity a) {
        a.section = MenuSection.NONE;
        a.popup = null;
        a.rebuildScene();
    }

    public static void forwardGlobePresented(HybridActivity a) {
        MapStatus status = a.globe.status;
        // Statuses for an earlier camera, or not yet ready, leave the flat map up.
        if (a.camera.flat || !a.globe.isStatusCurrent(status, a.camera) || !status.ready) return;
        // The globe is complete again, so the flat map can leave.
        a.flatShown = false;
        a.map.mapView.setVisibility(View.GONE);
        a.endRestore();
        a.rebuildScene();
    }

    /** The map shows another setup: credits and the satellite-only layers follow it. */
    public static void forwardUpdateMap(HybridActivity a) {
        a.updateOverlays();
        a.rebuildScene();
    }

    public static void forwardRestoreDeadline(HybridActivity a) {
        a.endRestore();
    }

    public static void forwardKmlError(HybridActivity a, int requestId, Exception e) {
        // Errors from a superseded load are dropped.
        if (requestId != a.kmlRequest) return;
        Log.w("AriadnaAtlas", "KML", e);
        // String.valueOf turns a null message into the text "null".
        a.fileNote = String.valueOf(e.getMessage());
        a.rebuildScene();
    }

    /** Runs after a full map frame: copies the map surface for the settings backdrop. */
    public static void forwardBackdropPause(int requestId, TileManager m, HybridActivity a) {
        // Drops the capture if a newer request was made, the map was replaced or the page closed.
        if (requestId != a.backdropRequest || m != a.map || a.page == null) return;
        // PixelCopy scales the map surface into this 256×256 ARGB_8888 bitmap: 4 bytes per pixel,
        // 262144 bytes, which setBackdrop reads in 4-byte steps.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        ByteConsumer consumer = new ByteConsumer(requestId, m, a);
        try {
            // The callback runs on the main handler, so consumer gets the bytes on the main
            // thread.
            PixelCopy.request(m.mapView, bitmap, result -> {
                ByteBuffer bytes = ByteBuffer.allocate(bitmap.getByteCount());
                // A failed copy hands null to the consumer, and setBackdrop ignores null.
                if (result == PixelCopy.SUCCESS) bitmap.copyPixelsToBuffer(bytes);
                consumer.accept(result == PixelCopy.SUCCESS ? bytes.array() : null);
            }, a.main);
        } catch (IllegalArgumentException ignored) {
            consumer.accept(null);
        }
    }

    public static void forwardBackdropCapture(HybridActivity a, int requestId, TileManager m, byte[] rgba) {
        // Captures from a replaced TileManager are ignored.
        if (m == a.map) a.setBackdrop(requestId, rgba);
    }

    public static void forwardSettingsBackdrop(HybridActivity a, int requestId, byte[] rgba) {
        // The globe snapshot result is moved onto the main thread before it touches activity
        // state.
        a.runOnUiThread(() -> a.setBackdrop(requestId, rgba));
    }

    /** Steps the fling: the anchored point follows the scroller until it stops. */
    public static void forwardInertiaFrame(HybridActivity a, long frameTimeNanos) {
        FlingScroller f = a.fling;
        // computeScrollOffset returns false once the scroller has finished, which ends inertia.
        if (!a.inertia || !f.scroller.computeScrollOffset()) {
            a.inertia = false;
            return;
        }
        // The point anchored at release stays under the scroller's current position, so the map
        // coasts along the fling path.
        a.camera.setCenterFromTouch(new double[]{f.flingX, f.flingY}, f.scroller.getCurrX(), f.scroller.getCurrY(), a.width, a.height);
        a.applyCamera();
        // Re-posts itself each frame until the scroller stops or inertia is cleared.
        Choreographer.getInstance().postFrameCallback(a.inertiaFrame);
    }

    /** Slides the settings panel in or out, one step per frame. */
    public static void forwardSettingsLayout(HybridActivity a, long frameTimeNanos) {
        // Cleared first so postLayout can post again from here.
        a.layoutPosted = false;
        a.updatePanel();
        FadeCurve p = a.panel;
        // Keeps posting frames until the panel curve's duration has passed.
        if (p != null && SystemClock.uptimeMillis() < p.startTime + p.durationMs) a.postLayout();
    }

    public static void forwardPanelLight(HybridActivity a, float nx, float ny) {
        a.lightX = nx;
        a.lightY = ny;
        a.updatePanel();
    }

    void endRestore() {
        // The deadline is removed even when no restore is pending.
        main.removeCallbacks(restoreDeadline);
        if (!restoring) return;
        restoring = false;
        // restoring made rebuildScene hand the HUD a null scene, so the scene is rebuilt now that
        // restoring is false.
        rebuildScene();
    }

    void onMapSize(int w, int h) {
        if (w == width && h == height) return;
        // width is 0 only before the first layout.
        boolean first = width == 0;
        width = w;
        height = h;
        // The tile buffer takes the view size.
        map.mapWidth = map.tileBufferWidth = w;
        map.mapHeight = map.tileBufferHeight = h;
        // The tile key holds the old size: dropped, updateView applies the camera again at this size.
        map.stateRef.updateAndGet(new ObjectRewriter(2));
        // The flat map takes over where it differs from the globe by under a pixel.
        double zoom = MapCamera.maxZoomFor(camera.centerLat, 1.0, w, h);
        // NaN becomes -1; otherwise the zoom is rounded up, so 12.3 gives a max zoom of 13.
        camera.maxZoom = Double.isNaN(zoom) ? -1 : (int) Math.ceil(zoom);
        // A KML opened before the first layout is fitted now.
        if (first && kml != null && !restoring) kml.fitCamera(camera, w, h);
        applyCamera();
        updatePanel();
        rebuildScene();
    }

    /** Sends the camera to the globe or the flat map, whichever its zoom calls for. */
    void applyCamera() {
        // Nothing is applied before the first layout.
        if (width == 0 || height == 0) return;
        // Clamping comes before updateValidity, which sets camera.flat from the clamped zoom.
        camera.clampState();
        camera.updateValidity(width, height);
        if (camera.flat) {
            map.mapView.setVisibility(View.VISIBLE);
            map.updateView(camera);
            // The flat map has no globe labels, so any pending label request is dropped.
            labels.clearRequest();
        } else {
            // On the globe, a new label request carries the camera, the size, the HUD's reserved
            // boxes and the current generation; with place names off, an existing request is
            // cleared instead.
            RenderRequest current = labels.pendingRequest;
            if (placeNames) {
                labels.pendingRequest = new RenderRequest(camera.centerLon, camera.centerLat, camera.zoom, width, height,
                        labels.surfaceSlot, labels.reservedBoxes, labels.generation, SystemClock.uptimeMillis());
                labels.scheduleDraw();
            } else if (current != null) {
                labels.clearRequest();
            }
        }
        labels.setVisibility(camera.flat ? View.GONE : View.VISIBLE);
        // The globe gets the camera in both modes.
        globe.updateView(camera, map.renderMode, width, height);
        // Carries globe.epoch, which applyKml bumps, so parameters made after a new overlay differ
        // from earlier ones.
        globe.currentLayer = new TileParams(0, globe.epoch, map.renderMode, width, height, camera, camera.flat);
        globe.refreshFrame();
    }

    /** Makes the chosen source and style the map's wanted setup, reusing a slot that already has it. */
    void applyLayer() {
        // Only the vector source uses the chosen style; every other source stays on STANDARD, so a
        // style change does not add slots for it.
        VectorStyle wanted = "openmaptiles".equals(layer) ? style : VectorStyle.STANDARD;
        TileLayerSetup setup = null;
        // If several slots match, the last one wins.
        for (TileLayerSetup slot : map.slots)
            if (TileManager.matches(slot, layer, wanted)) setup = slot;
        // A new setup is kept in slots and its source is handed to addTask.
        if (setup == null) {
            setup = new TileLayerSetup(map, layer, wanted);
            map.slots.add(setup);
            map.addTask(setup.tileLayer.source);
        }
        // The state is only updated when it is not EMPTY_STATE.
        if (map.stateRef.get() != TileManager.EMPTY_STATE) map.stateRef.updateAndGet(new StateUpdater(setup, 1));
        updateOverlays();
        map.mapView.requestRender();
    }

    /** Roads and place names are drawn over the satellite source only. */
    void updateOverlays() {
        boolean satellite = "google".equals(layer);
        if (satellite && roads) {
            // Each extra layer is created lazily and released once it is switched off or the
            // source is no longer satellite.
            if (map.roadLayer == null) map.roadLayer = map.createLayer(false);
        } else if (map.roadLayer != null) {
            map.releaseLayer(map.roadLayer);
            map.roadLayer = null;
        }
        if (satellite && placeNames) {
            if (map.placeLayer == null) map.placeLayer = map.createLayer(true);
        } else if (map.placeLayer != null) {
            map.releaseLayer(map.placeLayer);
            map.placeLayer = null;
        }
        applyCamera();
    }

    /** Reads a KML file from a VIEW intent off the main thread. */
    void openKml(Intent intent) {
        // Intents other than VIEW, and VIEW intents without data, are ignored.
        Uri uri = intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ? null : intent.getData();
        if (uri == null) return;
        // The id is recorded before work starts, so applyKml and forwardKmlError drop results of
        // any earlier file.
        int request = kmlRequest = tokens.updateAndGet(TOKENS);
        worker.execute(() -> {
            // try-with-resources closes the stream whether parsing succeeds or throws.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                KmlOverlay overlay = KmlOverlay.parse(in);
                runOnUiThread(() -> applyKml(request, uri, overlay));
            } catch (Exception e) {
                // Any exception, including a null stream, goes back to the main thread tagged with
                // its request id.
                runOnUiThread(new ActivityCallback(this, request, e));
            }
        });
    }

    void applyKml(int request, Uri uri, KmlOverlay overlay) {
        // A superseded load, or one landing after onDestroy emptied the state, is dropped.
        if (request != kmlRequest || map.stateRef.get() == TileManager.EMPTY_STATE) return;
        kml = overlay;
        // Globe tiles carry the overlay, so the cached ones are dropped with a new epoch.
        globe.epoch++;
        map.setOverlay(overlay);
        // A null last path segment shows as "null".
        fileNote = String.valueOf(uri.getLastPathSegment());
        // A restored view keeps its camera.
        if (!restoring && width > 0) overlay.fitCamera(camera, width, height);
        applyCamera();
        rebuildScene();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The light controller only sees touches while a settings page is open.
        if (page != null) light.handleTouch(event);
        // The pinch tracker sees every event first, so pinch.distance below is already current.
        pinch.onMotionEvent(new MotionInput(event));
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            // Touch-down stops any fling, clears velocity samples, records the anchor and
            // highlights the element under the finger.
            case MotionEvent.ACTION_DOWN -> {
                fling.stopFling();
                inertia = false;
                downX = x;
                downY = y;
                dragging = false;
                fling.ringCount = 0;
                anchor = camera.screenToLatLon(x, y, width, height, camera.flat);
                DrawElement hit = hit(x, y);
                pressed = hit == null ? "" : hit.id;
                hud.updatePressed(sceneIndex, pressed);
            }
            // A finger count change resets the pinch baseline and re-anchors at the new focus, so
            // the map does not jump.
            case MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                pinchDistance = pinch.distance;
                reanchor(event);
            }
            case MotionEvent.ACTION_MOVE -> {
                // Moves are ignored while a page is open, and a single finger within touch slop
                // has not started a drag; once dragging, or with two fingers, every move acts.
                if (page != null || !dragging && Math.hypot(x - downX, y - downY) < fling.touchSlop && event.getPointerCount() == 1) break;
                dragging = true;
                if (event.getPointerCount() == 2 && pinchDistance > 0 && pinch.distance > 0) {
                    // Log2 of the distance ratio: spreading from 100 to 200 px adds one zoom
                    // level, pinching to 50 px removes one.
                    camera.zoom += Math.log(pinch.distance / pinchDistance) / Math.log(2.0);
                    // The baseline is advanced each step, so each move only adds its own change.
                    pinchDistance = pinch.distance;
                    camera.clampState();
                    camera.updateValidity(width, height);
                }
                float fx = focusX(event), fy = focusY(event);
                if (anchor != null) camera.setCenterFromTouch(anchor, fx, fy, width, height);
                addSample(event.getEventTime(), fx, fy);
                applyCamera();
            }
            case MotionEvent.ACTION_UP -> {
                hud.updatePressed(sceneIndex, "");
                // A drag ends in a possible fling; anything else counts as a tap.
                if (dragging) startFling(event.getEventTime(), x, y);
                else tap(x, y);
            }
            case MotionEvent.ACTION_CANCEL -> hud.updatePressed(sceneIndex, "");
        }
        // Every event is consumed.
        return true;
    }

    /**
     * With one, or more than two, pointers it uses the first pointer's position.
     */
    static float focusX(MotionEvent e) {
        return e.getPointerCount() == 2 ? (e.getX(0) + e.getX(1)) / 2f : e.getX();
    }

    static float focusY(MotionEvent e) {
        return e.getPointerCount() == 2 ? (e.getY(0) + e.getY(1)) / 2f : e.getY();
    }

    /** Keeps the point under the fingers fixed when a finger is added or lifted. */
    void reanchor(MotionEvent event) {
        // At ACTION_POINTER_UP the lifted pointer is still in the event, so its index is skipped.
        int up = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float fx = 0, fy = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == up) continue;
            fx += event.getX(i);
            fy += event.getY(i);
            n++;
        }
        // At least one pointer remains after skipping, so n is never 0 here.
        anchor = camera.screenToLatLon(fx / n, fy / n, width, height, camera.flat);
        // Samples are dropped so the fling velocity never spans the focus jump.
        fling.ringCount = 0;
    }

    void addSample(long time, double x, double y) {
        FlingScroller f = fling;
        // 16-slot ring buffer; the head advances before writing, so it always points at the newest
        // sample.
        f.ringHead = (f.ringHead + 1) % 16;
        f.sampleTimes[f.ringHead] = time;
        f.sampleX[f.ringHead] = x;
        f.sampleY[f.ringHead] = y;
        f.ringCount = Math.min(16, f.ringCount + 1);
        f.lastSampleTime = time;
    }

    /** Velocity over the last 100 ms of samples; a fast enough release keeps the map moving. */
    void startFling(long time, float x, float y) {
        FlingScroller f = fling;
        // Walks back from the newest sample while samples lie within 100 ms of release: samples at
        // 0, 40, 80 and 120 ms with release at 150 give oldest = 80 and dt = 70.
        int oldest = f.ringHead;
        for (int i = 1; i < f.ringCount; i++) {
            int j = Math.floorMod(f.ringHead - i, 16);
            if (time - f.sampleTimes[j] > 100) break;
            oldest = j;
        }
        long dt = time - f.sampleTimes[oldest];
        // No fling without elapsed time, if the finger rested over 60 ms before release, or
        // without an anchor.
        if (dt <= 0 || time - f.lastSampleTime > 60 || anchor == null) return;
        // Velocity in pixels per second.
        f.velocityX = (x - f.sampleX[oldest]) * 1000.0 / dt;
        f.velocityY = (y - f.sampleY[oldest]) * 1000.0 / dt;
        if (Math.hypot(f.velocityX, f.velocityY) < f.minFlingVelocity) return;
        // Caps speed at maxFlingVelocity but keeps the direction.
        double scale = Math.min(1.0, f.maxFlingVelocity / Math.hypot(f.velocityX, f.velocityY));
        // forwardInertiaFrame keeps this map point under the scroller's position.
        f.flingX = anchor[0];
        f.flingY = anchor[1];
        // Unbounded limits let the fling run until friction stops it.
        f.scroller.fling((int) x, (int) y, (int) (f.velocityX * scale), (int) (f.velocityY * scale),
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        inertia = true;
        Choreographer.getInstance().postFrameCallback(inertiaFrame);
    }

    DrawElement hit(float x, float y) {
        float d = map.density;
        // Searches from the last element, so later elements win where boxes overlap; right and
        // bottom edges are exclusive.
        for (int i = elements.length - 1; i >= 0; i--) {
            DrawElement e = elements[i];
            if (x >= e.x * d && y >= e.y * d && x < (e.x + e.width) * d && y < (e.y + e.height) * d) return e;
        }
        return null;
    }

    /** A tap acts on the HUD element under it, or asks for the nearest settlement to that point. */
    void tap(float x, float y) {
        DrawElement e = hit(x, y);
        if (e == null) {
            // A tap on empty space with a page open closes the page.
            if (page != null) {
                openPage(null);
                return;
            }
            double[] point = camera.screenToLatLon(x, y, width, height, camera.flat);
            // A miss, or a hint already showing, clears the hint, so taps on the map alternate
            // between asking and clearing.
            if (point == null || !pointText.isEmpty()) {
                pointText = "";
                rebuildScene();
                return;
            }
            // The place index is built lazily and queried on the worker thread.
            worker.execute(() -> {
                try {
                    if (places == null) places = new PlaceNameIndex(getAssets());
                    pointText = places.describeNearest(point[1], point[0]);
                } catch (Exception ex) {
                    // A failed lookup leaves pointText unchanged and posts nothing.
                    Log.w("AriadnaAtlas", "nearest", ex);
                    return;
                }
                runOnUiThread(new ActivityTask(this, 0));
            });
            return;
        }
        if (e.disabled) return;
        switch (e.type) {
            // "back" closes the page; any other id must name a SettingsPage, or valueOf throws.
            case "pageButton" -> openPage("back".equals(e.id) ? null : SettingsPage.valueOf(e.id));
            case "segment" -> openSection(MenuSection.fromKey(e.id));
            case "profile" -> {
                layer = e.id;
                applyLayer();
            }
            case "styleChoice" -> {
                style = VectorStyle.valueOf(e.id);
                applyLayer();
            }
            case "overlayCheckbox" -> {
                if (OVERLAYS[0].equals(e.id)) roads = !roads;
                else placeNames = !placeNames;
                updateOverlays();
            }
            case "checkbox" -> {
                // Detailed rendering: every loader runs and raster tiles use the sharper scale.
                map.renderMode = map.renderMode == 1 ? 2 : 1;
                for (TileLayerSetup slot : map.slots) slot.applyRenderState();
                applyCamera();
                TileManager.clearCaches(map);
            }
            default -> {
                // Unknown element types change nothing and skip the rebuild.
                return;
            }
        }
        rebuildScene();
    }

    void openPage(SettingsPage p) {
        if (p == page) return;
        boolean opening = page == null;
        page = p;
        section = MenuSection.NONE;
        popup = null;
        light.setEnabled(p != null);
        // Only opening from no page or closing starts a panel curve; switching between pages keeps
        // the panel in place.
        if (p == null || opening) {
            panel = new FadeCurve(true, p == null, p == null ? 1f : 0f, SystemClock.uptimeMillis());
            postLayout();
        }
        // Only a fresh open captures a backdrop; backdropDark is cleared so dark() uses the source
        // rule until the capture arrives.
        if (p != null && opening) {
            backdropDark = null;
            captureBackdrop();
        }
        rebuildScene();
    }

    /** Opening a section slides its items out of its tab; closing runs the same motion backwards. */
    void openSection(MenuSection s) {
        long now = SystemClock.uptimeMillis();
        main.removeCallbacks(popupClose);
        // Tapping the open tab, or NONE, hides the popup from its current eased progress, so
        // hiding mid-show starts where the show stopped; popupClose then fires after the hide's
        // duration.
        if (s == section || s == MenuSection.NONE) {
            float alpha = popup == null ? 1f : popup.easedProgressAt(now);
            popup = new FadeCurve(true, true, alpha, now);
            main.postDelayed(popupClose, popup.durationMs);
        } else {
            section = s;
            popup = new FadeCurve(true, false, 0f, now);
        }
        rebuildScene();
    }

    void postLayout() {
        // At most one layout frame callback is pending at a time.
        if (layoutPosted) return;
        layoutPosted = true;
        Choreographer.getInstance().postFrameCallback(layoutFrame);
    }

    /** Asks for a snapshot of whichever surface shows the map now. */
    void captureBackdrop() {
        int request = backdropRequest = tokens.updateAndGet(TOKENS);
        // In flat mode the capture request is stored on the map and a render is asked for.
        if (camera.flat) {
            map.pendingBackdropCapture.set(new ActivityCallback(request, map, this));
            map.mapView.requestRender();
        } else if (defold.getHolder().getSurface() != null && defold.getHolder().getSurface().isValid()) {
            Tiles.Callback callback = new Tiles.Callback(defold.getHolder().getSurface(), new ByteArrayConsumer(this, request));
            snapshotter.handler.post(new SnapshotTask(snapshotter, callback, 0));
        }
    }

    void setBackdrop(int request, byte[] rgba) {
        if (request != backdropRequest || rgba == null || page == null) return;
        // The settings text and glass take the palette that reads best over the captured backdrop.
        long sum = 0;
        // Weights R, G and B by 2, 5 and 1, 8 in all, stepping one 4-byte pixel at a time.
        for (int i = 0; i + 2 < rgba.length; i += 4)
            sum += (rgba[i] & 255) * 2 + (rgba[i + 1] & 255) * 5 + (rgba[i + 2] & 255);
        // Dark when the mean weighted value is under 8 × 128: a uniform grey of 100 gives 800 per
        // pixel against 1024, so dark.
        backdropDark = sum < rgba.length / 4 * 8L * 128;
        updatePanel();
        rebuildScene();
    }

    /** The glass panel behind the settings, with its slide and the light position. */
    void updatePanel() {
        FadeCurve p = panel;
        if (p == null || width == 0) return;
        long now = SystemClock.uptimeMillis();
        // Panel height is 360 dp, capped at the view height.
        float d = map.density, h = Math.min(height, 360 * d);
        // Shift is the part not yet shown: with density 2 on a 2000 px view, h = 720, and progress
        // 0.5 gives a 360 px shift.
        float shift = (1f - p.easedProgressAt(now)) * h;
        // Snapped to the left, bottom and right edges; the light's height sets the glass tint level.
        Marker glass = new Marker(0, height - h + shift, width, h, 16 * d, 14, Math.round((1f - lightY) * 15), 0f, p);
        map.overlay = new MarkerGroup(width, height, new Marker[]{glass}, dark());
        // Once a hide has run its full duration, the overlay, the panel and the gesture exclusion
        // are all cleared.
        if (p.hiding && now >= p.startTime + p.durationMs) {
            map.overlay = null;
            panel = null;
            ViewUtils.clearGestureExclusion(root);
        } else {
            // The bottom strip of panel height is excluded from system gestures, without the slide
            // shift.
            root.setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, (int) (height - h), width, height)));
        }
        map.mapView.requestRender();
    }

    boolean dark() {
        // While a page is open, a measured backdrop decides; otherwise the palette is dark on the
        // globe or on the satellite source.
        if (page != null && backdropDark != null) return backdropDark;
        return !camera.flat || "google".equals(layer);
    }

    String credit() {
        // On the globe the credit is "Esri" only when the globe status has a non-empty label.
        if (!flatShown) return globe.status.label.isEmpty() ? "" : "Esri";
        return sourceCredit(layer);
    }

    static String sourceCredit(String source) {
        return switch (source) {
            case "google" -> "Google";
            case "osm" -> "© OpenStreetMap";
            default -> "© OpenMapTiles © OpenStreetMap";
        };
    }

    /** Builds the HUD scene for the current page and section and hands it to the HUD view. */
    void rebuildScene() {
        if (width == 0) return;
        // Layout works in density-independent units; width and height are divided by density.
        float d = map.density, w = width / d, h = height / d, inset = cornerInset / d;
        ArrayList<DrawElement> list = new ArrayList<>();
        String selected = section.key;
        if (page == null) {
            list.add(new DrawElement("pageButton", "MAP", "Карта", "", 12, 12, 88, 44, 16, false, false));
            list.add(new DrawElement("pageButton", "USER", "Я", "", w - 56, 12, 44, 44, 16, false, false));
            // The credit is anchored to the bottom-right corner and moved inward by the corner
            // inset.
            list.add(new DrawElement("credit", "credit", "", "", w - 212 - inset, h - 28 - inset, 200, 20, 11, false, false));
            if (!pointText.isEmpty())
                list.add(new DrawElement("hint", "point", pointText, "", 16, h - 96, w - 32, 44, 14, false, false));
        } else {
            // The same 360-unit height that updatePanel uses for the glass.
            float top = h - 360;
            list.add(new DrawElement("pageButton", "back", "", "", 8, top + 8, 44, 44, 16, false, false));
            list.add(new DrawElement("value", "title", page.title, "", w / 2, top + 30, 0, 0, 17, false, false));
            list.add(new DrawElement("rule", "rule", "", "", 16, top + 56, w - 32, 0, 1, false, false));
            if (page == SettingsPage.MAP) {
                MenuSection[] tabs = {MenuSection.LAYERS, MenuSection.OVERLAYS, MenuSection.STYLES};
                String[] names = {"Слои", "Поверх", "Стиль"};
                boolean satellite = "google".equals(layer), vector = "openmaptiles".equals(layer);
                // Three tabs share the width; the open one is checked, Overlays is disabled unless
                // the source is satellite, and Styles is disabled unless it is vector.
                for (int i = 0; i < 3; i++)
                    list.add(new DrawElement("segment", tabs[i].key, names[i], "", 16 + i * (w - 32) / 3, top + 64, (w - 32) / 3, 40, 15,
                            section == tabs[i], tabs[i] == MenuSection.OVERLAYS && !satellite || tabs[i] == MenuSection.STYLES && !vector));
                float y = top + 116;
                if (section == MenuSection.LAYERS)
                    for (int i = 0; i < LAYERS.length; i++)
                        list.add(new DrawElement("profile", LAYERS[i], LAYER_NAMES[i], sourceCredit(LAYERS[i]), 32, y + i * 40, w - 64, 40, 15,
                                LAYERS[i].equals(layer), false));
                if (section == MenuSection.OVERLAYS)
                    for (int i = 0; i < OVERLAYS.length; i++)
                        list.add(new DrawElement("overlayCheckbox", OVERLAYS[i], OVERLAY_NAMES[i], "", 16 + i * (w - 32) / 2, y, (w - 32) / 2 - 8, 64, 14,
                                i == 0 ? roads : placeNames, !satellite));
                if (section == MenuSection.STYLES) {
                    VectorStyle[] styles = VectorStyle.values();
                    for (int i = 0; i < styles.length; i++)
                        list.add(new DrawElement("styleChoice", styles[i].name(), STYLE_NAMES[i], "", 16 + i * (w - 32) / styles.length, y,
                                (w - 32) / styles.length - 8, 64, 14, styles[i] == style, !vector));
                }
                list.add(new DrawElement("fileNote", "file", fileNote, "", 16, h - 44, w - 32, 32, 12, false, false));
            } else {
                list.add(new DrawElement("wordmark", "wordmark", "Ariadna Atlas", "", 20, top + 84, 0, 0, 18, false, false));
                // Checked while renderMode is 1.
                list.add(new DrawElement("checkbox", "hd", "Подробные тайлы", "", 8, top + 112, w - 16, 44, 15, map.renderMode == 1, false));
                list.add(new DrawElement("attribution", "attribution", "", "", 16, top + 172, w - 32, 160, 12, false, false));
            }
        }
        elements = list.toArray(new DrawElement[0]);
        // HUD boxes are kept free of globe labels (left, top, right, bottom in pixels).
        int[] boxes = new int[elements.length * 4];
        for (int i = 0; i < elements.length; i++) {
            DrawElement e = elements[i];
            boxes[i * 4] = (int) (e.x * d);
            boxes[i * 4 + 1] = (int) (e.y * d);
            boxes[i * 4 + 2] = (int) ((e.x + e.width) * d);
            boxes[i * 4 + 3] = (int) ((e.y + e.height) * d);
        }
        labels.reservedBoxes = boxes;
        String credit = credit();
        // When a KML is loaded, the attribution adds a line with its file note.
        String attribution = credit + (kml == null ? "" : "\nKML: " + fileNote);
        // While restoring, the HUD gets a null scene; otherwise sceneIndex goes up by one for each
        // scene built.
        hud.scene = restoring ? null : new FrameState(++sceneIndex, layer, dark(), page == null, pressed, credit, attribution,
                fileNote, elements, d, selected, popup);
        // The renderer may not exist yet, so only the scene field and the frame request are
        // updated.
        if (hud.renderer != null) hud.renderer.scheduleScene(hud.scene);
        hud.scheduleFrame();
    }
}
