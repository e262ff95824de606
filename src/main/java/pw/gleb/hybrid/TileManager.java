/*
 * Owns the map's tile layers and the shared frame state that controls them. stateRef holds a
 * FrameKey that updateView, setOverlay and trimSlots read or swap atomically, and the EMPTY_STATE
 * sentinel turns most of these methods into no-ops. Layers are built by createLayer or setOverlay
 * and registered through addTask as listeners of the map host. releaseLayer tears them down by
 * cancelling their workers and finishing GL cleanup asynchronously. handleError maps loader
 * exceptions to one of two result codes, and clearCaches drops cached and failed tiles before
 * asking sources to refetch.
 */
package pw.gleb.hybrid;

import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.LruCache;

import app.tile.TileGroup;
import tile.TileJob;
import app.tile.TileLayer;
import tile.TileStrategy;
import tile.TileWorker;
import map.HostView;
import map.ViewTransform;
import render.RenderPass;
import style.RenderProgram;
import style.StyleSheet;
import view.MapHost;
import view.MapState;
import asset.AssetStyleSource;
import util.Log2Util;
import support.FrameResult;
import core.PointerSample;
import core.PointerSampler;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class TileManager {
    public static final int decodeThreadCount;
    public static final FrameKey EMPTY_STATE = new FrameKey(null, null, null, null, null);
    public static final int maxThreadCount;
    public static final int coreThreadCount;
    public static final double SQRT2 = Math.sqrt(2.0);

    static {
        // Pool sizes come from the core count, each with a floor of 4: 6 cores give 6 core
        // threads, 9 maximum and 4 decode threads.
        int cores = Runtime.getRuntime().availableProcessors();
        coreThreadCount = Math.max(4, Math.min(8, cores));
        maxThreadCount = Math.max(4, Math.min(12, cores + cores / 2));
        decodeThreadCount = Math.max(4, Math.min(6, cores - 2));
    }

    public final int cacheSize;
    public final TileCache loader = new TileCache(new TileCacheFactory());
    // Starts from its own empty state; only EMPTY_STATE itself disables updates.
    public final AtomicReference<FrameKey> stateRef = new AtomicReference<>(new FrameKey(null, null, null, null, null));
    public final AtomicReference pendingBackdropCapture = new AtomicReference<>();
    public final ArrayList<TileLayerSetup> slots = new ArrayList<>(2);
    public final ConcurrentLinkedQueue<HybridLayer> pendingQueue = new ConcurrentLinkedQueue<>();
    public final ShaderRenderer glContext = new ShaderRenderer();
    /**
     * True when the default-network callback was registered, which does not mean a network is up.
     */
    public final boolean networkAvailable;
    public final ConnectivityManager connectivityManager;
    public final NetworkAvailabilityCallback networkCallback;
    public final AssetSource assetStore;
    public final AtomicLong drawCalls = new AtomicLong();
    public final AtomicLong tilesLoaded = new AtomicLong();
    public final AtomicLong errorCount = new AtomicLong();
    public final MapGlView mapView;
    public final AtomicLong requestCounter = new AtomicLong();
    public volatile HybridLayer placeLayer;
    public volatile HybridLayer roadLayer;
    public volatile int renderMode = 1;
    public final HybridActivity activity;
    public int mapWidth;
    public int mapHeight;
    public int tileBufferWidth;
    public int tileBufferHeight;
    public KmlOverlay overlaySource;
    public ActivityTask onSetupShown;
    public StyleSheet style;
    public volatile FrameResult activeRequest;
    public volatile MarkerGroup overlay;
    public boolean fetchAllowed;
    public float density = 1f;
    public volatile long overlayOnlyFrames;
    public volatile int glThreadId;
    public FrameResult primaryRequest;
    public FrameResult secondaryRequest;
    public int viewportWidth;
    public int viewportHeight;
    /**
     * One program slot per VectorStyle constant.
     */
    public final RenderProgram[] programs = new RenderProgram[VectorStyle.values().length];

    public TileManager(HybridActivity activity) {
        this.activity = activity;
        this.assetStore = new AssetSource(activity.getAssets());

        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        int memClass = activityManager.getMemoryClass();
        // Low-RAM devices halve the memory class before the clamp, so 192 becomes 96; the result
        // stays between 16 and 256.
        if (activityManager.isLowRamDevice()) {
            memClass /= 2;
        }
        this.cacheSize = Math.max(16, Math.min(256, memClass));

        this.mapView = new MapGlView(this, activity);
        MapState mapState = mapView.state;
        // updateView clamps the camera scale to this floor.
        mapState.transform.minScale = 0.01;
        mapState.listeners.add(new RenderSession(this, mapState));

        this.connectivityManager = activity.getSystemService(ConnectivityManager.class);
        this.networkCallback = new NetworkAvailabilityCallback(this);
        boolean available = false;
        if (connectivityManager != null) {
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
                available = true;
            } catch (SecurityException | IllegalStateException ex) {
                Log.w("AriadnaAtlas", "Network observation unavailable", ex);
            }
        }
        this.networkAvailable = available;
    }

    /**
     * Does nothing in EMPTY_STATE. Clears every slot's tile cache and drops ancestor entries that
     * recorded a failure. Only when the activity allows fetching does it ask each source to
     * refresh and refresh the map state.
     */
    public static void clearCaches(TileManager manager) {
        if (manager.stateRef.get() == EMPTY_STATE) return;
        boolean fetch = manager.activity.canFetch();
        PointerSampler sampler = manager.mapView.state.pointerSampler();
        for (TileLayerSetup slot : manager.slots) {
            slot.tileLayer.cache.clear();
            TileProvider prov = slot.ancestorTiles;
            if (prov != null) {
                // Iterates a snapshot of the keys while holding the cache's lock, so removals do
                // not disturb the iteration and no other thread changes the cache meanwhile.
                synchronized (((LruCache) prov.payload)) {
                    for (Long id : ((LruCache<Long, TileTask>) prov.payload).snapshot().keySet()) {
                        if (((LruCache<Long, TileTask>) prov.payload).get(id).failedAt != 0L) {
                            ((LruCache) prov.payload).remove(id);
                        }
                    }
                }
            }
            if (!fetch) continue;
            slot.tileLayer.source.requestRefresh(HostView.KIND_REFRESH, sampler);
        }
        HybridLayer roads = manager.roadLayer;
        HybridLayer places = manager.placeLayer;
        if (roads != null) {
            roads.cache.clear();
            if (fetch) roads.source.requestRefresh(HostView.KIND_REFRESH, sampler);
        }
        if (places != null) {
            places.cache.clear();
            if (fetch) places.source.requestRefresh(HostView.KIND_REFRESH, sampler);
        }
        if (fetch) manager.mapView.state.refresh();
    }

    /**
     * A null slot gives false; name must be non-null because it is dereferenced.
     */
    public static boolean matches(TileLayerSetup slot, String name, VectorStyle sourceType) {
        return slot != null && slot.sourceType == sourceType && name.equals(slot.sourceName);
    }

    /**
     * The style sheet is loaded from assets on first use and shared by later layers. places
     * selects the place filter and sets preload on the tile layer.
     */
    public final HybridLayer createLayer(boolean places) {
        if (style == null) {
            style = Log2Util.loadStyle(new AssetStyleSource(activity.getAssets(), "vtm/", "satellite-ink.xml"));
        }
        TileGroup tileGroup = new TileGroup(mapView.state, computeCacheLimit("openmaptiles"));
        SecondaryTileLayer worker = new SecondaryTileLayer(mapView.state, tileGroup, new PlaceFilter(places, loader, this), style);
        // Scales tiles by tileSize relative to 256, e.g. 2.0 when tileSize is 512.
        tileGroup.tileScale = PointerSample.tileSize / 256.0;
        tileGroup.strategy = new TileStrategy(1, tileGroup);
        TileLayer tileLayer = (TileLayer) worker.b;
        tileLayer.scale = tileGroup.tileScale;
        tileLayer.wantsMore = true;
        tileLayer.preload = places;
        HybridLayer layer = new HybridLayer(this, worker, worker.d, places);
        addTask(worker);
        return layer;
    }

    /**
     * Registers the job for host events before posting its TileResultTask to the view's queue.
     */
    public final void addTask(TileJob job) {
        MapGlView view = mapView;
        HostView host = view.state;
        host.listeners.add(job);
        view.post(new TileResultTask(this, host, job, 2));
    }

    /**
     * Skips EMPTY_STATE and a camera that matches the stored key, so repeated calls with an
     * unchanged camera do no work.
     */
    public final void updateView(MapCamera camera) {
        FrameKey state = stateRef.get();
        if (state == EMPTY_STATE) return;
        TileKey prev = state.tileKey;
        if (prev != null && prev.isSameKey(camera)) return;
        stateRef.updateAndGet(new ObjectRewriter(0));

        // With tileSize 256, zoom 3 gives scale 8 and zoomLevel 3; with tileSize 512 it gives
        // scale 4 and zoomLevel 2.
        double scale = Math.pow(2.0, camera.zoom) * 256.0 / PointerSample.tileSize;
        MapHost host = mapView;
        MapState hostState = host.state;
        ViewTransform transform = hostState.transform;
        // Web Mercator projection of the camera centre into unit coordinates.
        double lat = Math.max(Math.min(camera.centerLat, 85.05112877980659), -85.05112877980659);
        double x = (Math.max(Math.min(camera.centerLon, 180.0), -180.0) + 180.0) / 360.0;
        double sin = Math.sin(lat * 0.017453292519943295);
        // At latitude 0, sin is 0 and the log is 0, so y is 0.5; longitude 0 likewise gives x 0.5.
        double y = Log2Util.clamp(0.5 - Math.log((sin + 1.0) / (1.0 - sin)) / 12.566370614359172, 0.0, 1.0);
        int zoomLevel = Log2Util.log2((int) scale);
        Log2Util.checkThread();
        PointerSampler position = transform.position;
        position.x = x;
        position.y = y;
        position.rotation = 0.0F;
        position.scale = scale;
        position.tilt = 0.0F;
        position.zoomLevel = zoomLevel;
        position.roll = 0.0F;
        // Scale is capped at 2^20 above and at transform.minScale below.
        if (scale > 1.048576E06) {
            position.scale = 1.048576E06;
        } else {
            double minScale = transform.minScale;
            if (scale < minScale) {
                position.scale = minScale;
            }
        }
        if (x > 1.0) {
            position.x = 1.0;
        } else if (x < 0.0) {
            position.x = 0.0;
        }
        if (y > 1.0) {
            position.y = 1.0;
        } else if (y < 0.0) {
            position.y = 0.0;
        }
        // The transform is updated and the host refreshed before the key is built, so the key
        // reads the updated pointer sampler.
        transform.update();
        hostState.refresh();

        TileKey key = new TileKey(camera, mapWidth, mapHeight, host.state.pointerSampler());
        // Storing the key lets the next call with the same camera return early.
        stateRef.updateAndGet(new StateSetter(0, key));
    }

    /**
     * Passing null removes the current overlay; the same overlay again, or EMPTY_STATE, changes
     * nothing.
     */
    public final void setOverlay(KmlOverlay overlay) {
        if (overlay == overlaySource) return;
        if (stateRef.get() == EMPTY_STATE) return;
        overlaySource = overlay;
        MapHost host = mapView;
        HybridLayer newLayer = null;
        if (overlay != null) {
            TileSourceFactory factory = new TileSourceFactory(overlay);
            BaseTileLayer job = new BaseTileLayer(this, host.state, factory, 28);
            newLayer = new HybridLayer(this, job, job.d, false);
            addTask(job);
        }
        // The swap returns the previous state, so the replaced overlay layer is released once,
        // after the new one is in place.
        FrameKey prev = stateRef.getAndUpdate(new StateSetter(1, newLayer));
        HybridLayer old = prev.overlayLayer;
        if (old != null) {
            releaseLayer(old);
        }
        host.state.refresh();
    }

    /**
     * For openmaptiles with tileSize 512 on a 1080x2340 map: cols 3+2=5, rows 5+2=7, tileLimit
     * 105. cacheSize 192 caps at min(128, 96) = 96, so the result is 96.
     */
    public final int computeCacheLimit(String sourceName) {
        boolean openMapTiles = "openmaptiles".equals(sourceName);
        int baseSize = openMapTiles ? PointerSample.tileSize : 256;
        int w = openMapTiles ? mapWidth : tileBufferWidth;
        int h = openMapTiles ? mapHeight : tileBufferHeight;
        int cols = (w + baseSize - 1) / baseSize + 2;
        int rows = (h + baseSize - 1) / baseSize + 2;
        int tileLimit = Math.max(24, cols * rows * 3);
        int maxCacheSize = cacheSize;
        if (openMapTiles) maxCacheSize = Math.min(128, maxCacheSize / 2);
        return Math.min(maxCacheSize, tileLimit);
    }

    /**
     * The job stops receiving host events and its pending resolution is cancelled before its
     * workers are stopped.
     */
    public final void releaseLayer(HybridLayer layer) {
        layer.baseDirty = true;
        layer.cache.clear();
        AbstractCollection list = mapView.state.listeners;
        TileJob source = layer.source;
        list.remove(source);
        source.tileSet.resolving.cancel();
        for (TileWorker node : layer.sublayers) {
            // The cancelled flag is checked under each worker's lock, so a worker is interrupted
            // at most once; release runs in every case.
            synchronized (node) {
                if (!node.cancelled) {
                    node.cancelled = true;
                    node.interrupt();
                }
            }
            node.release();
        }
        FrameKey state = stateRef.get();
        if (state == EMPTY_STATE) return;
        // GL cleanup runs asynchronously and is skipped once EMPTY_STATE is set.
        CompletableFuture.runAsync(new GlRunnable(this, layer, 1));
    }

    /**
     * Walks backwards so that removing by index does not skip entries. Slots the current state
     * uses as fallback, setup or marker are kept.
     */
    public final void trimSlots() {
        FrameKey state = stateRef.get();
        for (int i = slots.size() - 1; i >= 0; i--) {
            TileLayerSetup slot = slots.get(i);
            if (slot == state.fallback || slot == state.setup || slot == state.marker) continue;
            slots.remove(i);
            releaseLayer(slot.tileLayer);
        }
    }

    /**
     * True only for a resolved request whose setup is both the current setup and the current
     * fallback, whose tileKey is the current key object itself, and whose surface is valid.
     */
    public final boolean isSurfaceReady() {
        FrameResult req = activeRequest;
        FrameKey state = stateRef.get();
        TileKey key = state.tileKey;
        return state != EMPTY_STATE && req != null && req.resolved
                && req.setup == state.setup
                && req.setup == state.fallback
                && key != null && req.tileKey == key
                && mapView.getHolder().getSurface().isValid();
    }

    /**
     * Interruption returns 4 without logging. Only the first error is logged, and the counter
     * advances only outside EMPTY_STATE. HTTP 408, 429 and 5xx return 4, as do other IOExceptions;
     * any other status or exception returns 2, so 503 gives 4 and 404 gives 2.
     */
    public final int handleError(String name, Exception ex) {
        if (ex instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
            return 4;
        }
        if (stateRef.get() != EMPTY_STATE && errorCount.getAndIncrement() == 0L) {
            Log.w("AriadnaAtlas", "tile " + name, ex);
        }
        if (ex instanceof HttpStatusException) {
            int status = ((HttpStatusException) ex).statusCode;
            return status != 408 && status != 429 && (status < 500 || status >= 600) ? 2 : 4;
        }
        if (ex instanceof IOException) {
            return 4;
        }
        return 2;
    }

    /**
     * Renders the pass, then requests another frame if the layer still sets needsRedraw.
     */
    public final void renderTo(TileLayer layer, RenderPass packet) {
        layer.render(packet);
        if (layer.needsRedraw) {
            mapView.requestRender();
        }
    }
}
