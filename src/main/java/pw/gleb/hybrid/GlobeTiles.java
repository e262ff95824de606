/*
 * Keeps a 112-slot tile atlas in a native renderer filled with the tiles a globe camera can see.
 * refreshFrame snapshots the view, layer parameters, epoch and fetch permission into a frame, and
 * scheduleRender posts renderTask to the globe-atlas handler. renderFrame consumes that snapshot:
 * rebuildTiles projects an 8×8 grid of screen cells onto the sphere, turns them into per-zoom tile
 * lists and a flat camera tile array sent with nCamera, and requestMissingTiles has requestTile
 * pick a slot and either upload cached bytes with nTile or queue a TileLoadTask on a five-thread
 * pool. pollPresented moves confirmed uploads from loadingTiles to readyTiles, and publishStatus
 * folds the state into a MapStatus posted to the main thread. Slot 0 holds the bundled root tile,
 * slot 1 the zoom-0 overlay tile, and slots from 2 up the other zooms.
 */
package pw.gleb.hybrid;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class GlobeTiles {
    private static final int TILE_SIZE = 256;
    private static final int VERTEX_GRID = 8;
    /**
     * Slot ceiling while the top tile level has at most 38 tiles; EXTENDED_TILE_TARGET applies
     * above that, and each minus 10 gives the collectTiles budget.
     */
    private static final int SIMPLE_TILE_TARGET = 48;
    private static final int EXTENDED_TILE_TARGET = 112;
    private static final int ATLAS_TILES = 112;
    /**
     * Header words ahead of the per-slot request ids in presentState: word 0 is copied into
     * presentedTiles, word 1 into presentedVersion, and words 2 to 5 form a bitmask with one bit
     * per slot, enough for 128 slots.
     */
    private static final int PRESENT_WORDS = 6;
    private static final double FULL_CIRCLE = 6.283185307179586;
    public static final TileKey2 ROOT_KEY = new TileKey2(0, 0, 0, 0);

    public final HybridActivity activity;
    public final ActivityTask onPresented;
    public final HandlerThread workerThread = new HandlerThread("globe-atlas");
    public final Handler workerHandler;
    public final ExecutorService workers = Executors.newFixedThreadPool(5);
    /**
     * Keys requestTile has queued as a TileLoadTask; requestTile skips any key in it and queues no
     * more once its size reaches maxInFlight.
     */
    public final HashSet<TileKey2> pendingKeys = new HashSet<>();
    /**
     * Per-key times on the elapsedRealtime clock; a key whose time is still ahead of now is not
     * fetched, and it stops findLoadedLevel from picking its level unless already resident.
     * Cleared when the map epoch changes.
     */
    public final HashMap<TileKey2, Long> tileTimes = new HashMap<>();
    /**
     * Reused 256×256×4 pixel arrays; with capacity 4, offer drops any extra array once the pool is
     * full.
     */
    public final ArrayBlockingQueue<byte[]> bufferPool = new ArrayBlockingQueue<>(4);
    public final TileByteCache cache = new TileByteCache(this);
    /**
     * Tile keys per zoom, indexes 0 to 19 matching the clamp of zoom to 19; rebuildTiles replaces
     * the entries from maxLevel down.
     */
    public final ArrayList<List<TileKey2>> levels =
        new ArrayList<>(Collections.nCopies(20, Collections.emptyList()));

    /**
     * Flat (zoom, x, y) triples from maxLevel down to 1; renderFrame compares it by identity, so
     * only a new array makes nCamera run again.
     */
    public int[] cameraTiles = EMPTY_INTS;
    public final ArrayList<Bounds> cells = new ArrayList<>(VERTEX_GRID * VERTEX_GRID);
    /**
     * One reusable Bounds per grid position, 8 × 8 = 64, so a Bounds is allocated only the first
     * time its position is filled.
     */
    public final Bounds[] cellPool = new Bounds[64];
    /**
     * Floored tile edges from the last rebuild, four per cell, 64 × 4 = 256 entries.
     */
    public final int[] lastSeen = new int[256];
    /**
     * readyTiles holds the upload native has confirmed for a slot and loadingTiles the one sent
     * but not yet confirmed; a slot can have both while a newer upload replaces its content.
     */
    public final Atlas.Slot[] readyTiles = new Atlas.Slot[ATLAS_TILES];
    public final Atlas.Slot[] loadingTiles = new Atlas.Slot[ATLAS_TILES];
    /**
     * Filled by nPresented: the header words followed by one request id per slot, which
     * pollPresented compares with loadingTiles.
     */
    public final int[] presentState = new int[PRESENT_WORDS + ATLAS_TILES];
    public int[] lastTileSel;
    /**
     * Bytes of the bundled root tile, read once and also handed to every TileLoadTask.
     */
    public byte[] bundledTileBytes;
    public TileKey2 lastKey;
    /**
     * Map id the current layout was built for; -1 forces the next rebuildTiles to recompute the
     * tile levels.
     */
    public int layoutMapId = -1;
    public int maxLevel;
    public int zoom;
    public int maxInFlight;
    public int cachedCount;
    /**
     * Exclusive upper bound on the slots requestTile may fill or replace for zooms above 0: 48 or
     * 112.
     */
    public int tileLimit = SIMPLE_TILE_TARGET;
    public int tileBudget;

    public volatile render.FrameState currentFrame;
    public render.FrameState lastFrame;
    public volatile TileRequest currentView;
    public TileRequest activeView;
    /**
     * Epoch of the frame whose tiles are held; a frame with another epoch sends renderFrame
     * through its reset.
     */
    public int mapId;

    public volatile MapStatus status;
    public volatile TileParams currentLayer;
    public TileParams lastLayer;
    public int failedTiles;
    public int epoch;

    public volatile boolean destroyed;
    /**
     * Set while a renderTask post is outstanding so at most one is queued; renderFrame clears it
     * in its finally block.
     */
    public final AtomicBoolean renderScheduled = new AtomicBoolean();
    public final AtomicBoolean viewDirty = new AtomicBoolean();
    public final OverlayTask renderTask = new OverlayTask(this, 1);
    public final int nativeHandle;
    public static final int[] EMPTY_INTS = {};
    /**
     * While set, publishStatus posts no further notification to the main thread.
     */
    public final AtomicBoolean statusPosted = new AtomicBoolean();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Increasing id per nTile call, so a slot's confirmation in presentState can be matched to its
     * latest upload.
     */
    public int requestSeq;
    public int pendingFrames;
    public int presentedTiles;
    public int presentedVersion = -1;

    public GlobeTiles(HybridActivity activity, ActivityTask onPresented) {
        this.activity = activity;
        this.onPresented = onPresented;
        status = new MapStatus(null, 0, 0, 0, 0, false, false, -1, -1, -1, "");
        // The thread must run first: HandlerThread.getLooper returns null for a thread that has
        // not started.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // nAttach receives an OverlayTask as its callback and returns the handle every later
        // native call uses.
        nativeHandle = nAttach(new OverlayTask(this, 2));
    }

    /**
     * Stops the worker pool and the native side, then lets the handler thread finish messages
     * already due before it exits.
     */
    public static void destroy(GlobeTiles renderer) {
        renderer.workers.shutdownNow();
        nDetach(renderer.nativeHandle);
        renderer.workerThread.quitSafely();
    }

    private static native int nAttach(Runnable callback);

    /**
     * A false result means the upload was not taken, and uploadTile then records nothing for the
     * slot.
     */
    private static native boolean nTile(
        int handle, int slot, int requestId, int zoom, int x, int y, int mapId, byte[] pixels
    );

    /**
     * Callers clear the slot's loadingTiles entry only when this returns true.
     */
    private static native boolean nCancel(int handle, int slot, int requestId);

    private static native void nCamera(
        int handle, int groupId, int mapId, float[] layers, int[] tiles
    );

    /**
     * A false result makes pollPresented report no change and leaves the tracked state untouched.
     */
    private static native boolean nPresented(int handle, int[] state);

    private static native void nDetach(int handle);

    /**
     * On a new epoch it drops the layout, tile times and cached bytes; on a new fetchable view it
     * rebuilds the tile levels; it sends the camera tile list when the params or the selection
     * array changed; then it requests missing tiles and publishes status.
     */
    public static void renderFrame(GlobeTiles renderer) {
        try {
            if (renderer.destroyed) {
                return;
            }
            render.FrameState frame = renderer.currentFrame;
            // getAndSet clears the flag before polling, so a flag raised during the poll survives
            // to the finally check and triggers another pass.
            boolean presentedChanged = renderer.viewDirty.getAndSet(false) && renderer.pollPresented();
            if (frame != null && frame != renderer.lastFrame) {
                if (frame.epoch != renderer.mapId) {
                    renderer.mapId = frame.epoch;
                    renderer.activeView = null;
                    renderer.layoutMapId = -1;
                    renderer.tileTimes.clear();
                    renderer.cache.evictAll();
                }
                TileRequest view = frame.view;
                if (view == null) {
                    renderer.activeView = null;
                } else if (frame.canFetch && view != renderer.activeView) {
                    renderer.activeView = view;
                    renderer.rebuildTiles(view);
                }
                // If refreshFrame replaced the frame meanwhile, lastFrame stays unset so the
                // finally block schedules another pass with the newer frame.
                if (renderer.currentFrame != frame) {
                    renderer.publishStatus(presentedChanged);
                    return;
                }
                TileParams params = frame.params;
                // Params from another epoch are ignored, so a layer from an older map never
                // reaches native with the new mapId.
                if (frame.canFetch && params != null && params.epoch == renderer.mapId) {
                    // Params of a flat view send an empty tile list, and params for another view
                    // send nothing at all. The identity checks below keep the same selection from
                    // being pushed twice.
                    int[] tiles = params.flat ? EMPTY_INTS
                        : params.matches(renderer.activeView) ? renderer.cameraTiles
                        : null;
                    if (tiles != null && (params != renderer.lastLayer || tiles != renderer.lastTileSel)) {
                        nCamera(renderer.nativeHandle, params.groupId, renderer.mapId, params.toRenderArray(), tiles);
                        renderer.lastLayer = params;
                        renderer.lastTileSel = tiles;
                    }
                }
                renderer.lastFrame = frame;
            }
            renderer.requestMissingTiles();
            renderer.publishStatus(presentedChanged);
        } finally {
            // The flag is cleared before the check: a scheduleRender that lost its compareAndSet
            // earlier is caught by the check, and one arriving later succeeds on its own.
            renderer.renderScheduled.set(false);
            if (renderer.currentFrame != renderer.lastFrame || renderer.viewDirty.get()) {
                renderer.scheduleRender();
            }
        }
    }

    /**
     * Promotes each loading slot whose confirmed id in presentState equals its own request id, and
     * returns true when the count, the version or any slot changed.
     */
    public final boolean pollPresented() {
        if (!nPresented(nativeHandle, presentState)) {
            return false;
        }
        boolean changed = presentState[0] != presentedTiles || presentState[1] != presentedVersion;
        presentedTiles = presentState[0];
        presentedVersion = presentState[1];
        // A slot whose id does not match is still waiting on its upload and stays in loadingTiles.
        for (int slot = 0; slot < ATLAS_TILES; slot++) {
            Atlas.Slot request = loadingTiles[slot];
            if (request != null && presentState[slot + PRESENT_WORDS] == request.requestId) {
                readyTiles[slot] = request;
                loadingTiles[slot] = null;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Walks down from level and returns the first level with tiles where no key is held back by a
     * future tileTimes entry unless already resident; 0 when none qualifies. With now 1000 and a
     * level-7 key timed 1500 and not resident, level 7 is skipped and level 6 tried.
     */
    public final int findLoadedLevel(long now, int level) {
        while (level > 0) {
            List<TileKey2> keys = levels.get(level);
            boolean loaded = !keys.isEmpty();
            for (TileKey2 key : keys) {
                if (tileTimes.getOrDefault(key, 0L) > now && !isLoading(key)) {
                    loaded = false;
                    break;
                }
            }
            if (loaded) {
                return level;
            }
            level--;
        }
        return 0;
    }

    /**
     * Returns the nearest lower level with 1 to 8 tiles, or 0. If levels 11 and 10 hold 14 and 6
     * tiles, findCoarserLevel(12) returns 10.
     */
    public final int findCoarserLevel(int level) {
        for (int candidate = level - 1; candidate > 0; candidate--) {
            if (!levels.get(candidate).isEmpty() && levels.get(candidate).size() <= 8) {
                return candidate;
            }
        }
        return 0;
    }

    /**
     * Level 0 is ready once slot 0 is confirmed; any other level only when it has tiles and every
     * one is resident per isLoading.
     */
    public final boolean levelReady(int level) {
        if (level == 0) {
            return readyTiles[0] != null;
        }
        List<TileKey2> keys = levels.get(level);
        if (keys.isEmpty()) {
            return false;
        }
        for (TileKey2 key : keys) {
            if (!isLoading(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the same TileRequest unless camera coordinates, size, render mode or epoch differ, so
     * identity checks downstream see no change.
     */
    public final void updateView(MapCamera key, int renderMode, int width, int height) {
        TileRequest view = currentView;
        if (view != null
            && view.matchesCoords(key)
            && view.width == width
            && view.height == height
            && view.renderMode == renderMode
            && view.epoch == epoch
        ) {
            return;
        }
        currentView = new TileRequest(key, width, height, renderMode, epoch, activity.kml);
    }

    /**
     * The slot is recorded as loading only after native accepts the upload; pollPresented later
     * matches its request id.
     */
    public final boolean uploadTile(int slot, TileKey2 key, byte[] bytes) {
        int requestId = ++requestSeq;
        if (!nTile(nativeHandle, slot, requestId, key.zoom, key.x, key.y, key.mapId, bytes)) {
            return false;
        }
        loadingTiles[slot] = new Atlas.Slot(key, requestId, 2);
        return true;
    }

    /**
     * Gathers the keys at one zoom covered by the cells, in cell order and without duplicates.
     * Returns null when one cell needs more than maxTiles tiles, when a new key would push the
     * total past maxTiles, or when the predicate built for a new key matches a key already
     * gathered.
     */
    public final LinkedHashSet<TileKey2> collectTiles(int zoom, int maxTiles) {
        LinkedHashSet<TileKey2> keys = new LinkedHashSet<>();
        // Tiles per side, for example 8 at zoom 3, where a cell edge of 0.3 maps to floor(2.4) =
        // 2.
        int mapWidth = 1 << zoom;
        for (Bounds cell : cells) {
            // The row range is clamped to the map; the column range stays unclamped so it can
            // wrap.
            int minRow = (int) MapCamera.clamp(Math.floor(cell.minY * mapWidth), 0.0, mapWidth - 1.0);
            int maxRow = (int) MapCamera.clamp(Math.floor(cell.maxY * mapWidth), 0.0, mapWidth - 1.0);
            int minColumn = (int) Math.floor(cell.minX * mapWidth);
            int maxColumn = (int) Math.floor(cell.maxX * mapWidth);
            // Columns are capped at mapWidth because wrapped columns repeat: a cell spanning the
            // whole circle at zoom 3 with rows 2 to 4 counts 3 × 8 = 24. Long arithmetic keeps
            // wide spans from overflowing.
            if ((maxRow - minRow + 1L) * Math.min(mapWidth, (long) maxColumn - minColumn + 1L) > maxTiles) {
                return null;
            }
            for (int row = minRow; row <= maxRow; row++) {
                for (int column = minColumn; column <= maxColumn; column++) {
                    // At zoom 3, column -1 wraps to 7 and column 8 to 0.
                    TileKey2 key = new TileKey2(zoom, Math.floorMod(column, mapWidth), row, mapId);
                    if (keys.contains(key)) {
                        continue;
                    }
                    if (keys.size() >= maxTiles || keys.stream().anyMatch(new PredicateAdapter(1, key))) {
                        return null;
                    }
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * True when a slot from 1 up holds the key in readyTiles with no upload in flight; slot 0 is
     * not searched.
     */
    public final boolean isLoading(TileKey2 key) {
        for (int slot = 1; slot < ATLAS_TILES; slot++) {
            if (loadingTiles[slot] == null && readyTiles[slot] != null && readyTiles[slot].key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isStatusCurrent(MapStatus status, MapCamera key) {
        TileRequest request = status.view;
        return request != null
               && request == currentView
               && status.view.matchesCoords(key)
               && status.view.width == activity.mapWidth()
               && status.view.height == activity.mapHeight();
    }

    /**
     * Rebuilds the visible cells for a view, derives the tile levels and camera array unless the
     * previous layout still applies, makes sure the root tile is uploaded, and cancels uploads
     * that no longer fit the new levels.
     */
    public final void rebuildTiles(TileRequest tile) {
        MapCamera key = tile.camera;
        int renderMode = tile.renderMode;
        int width = tile.width;
        int height = tile.height;
        maxInFlight = renderMode == 1 ? 5 : 3;
        // Ceiling of the camera zoom, so 4.2 selects zoom-5 tiles; clamped to 0..19 to stay within
        // levels.
        this.zoom = (int) MapCamera.clamp(Math.ceil(key.zoom), 0.0, 19.0);
        cells.clear();

        // disc equals radius² − 1, so limit is its inverse: with pixelScale 1, radius is 2, disc
        // 3, limit 1/3 and cellRadius about 0.577.
        double pixelScale = key.getPixelScale(height);
        double radius = 1.0 + pixelScale;
        double disc = (pixelScale + 2.0) * pixelScale;
        double limit = 1.0 / disc;
        double cellRadius = Math.sqrt(limit);
        // Columns span ±bodyRadius and rows ±PITCH_TAN, giving a grid with the screen's aspect
        // ratio, each strip an eighth of it and clipped to ±cellRadius.
        double bodyRadius = MapCamera.PITCH_TAN * width / (double) height;
        double sinLat = Math.sin(Math.toRadians(key.centerLat));
        double cosLat = Math.cos(Math.toRadians(key.centerLat));
        double centerX = (MapCamera.wrapLongitude(key.centerLon) + 180.0) / 360.0;

        for (int row = 0; row < VERTEX_GRID; row++) {
            double minZ = Math.max(-cellRadius, MapCamera.PITCH_TAN * (2.0 * row / VERTEX_GRID - 1.0));
            double maxZ = Math.min(cellRadius, MapCamera.PITCH_TAN * (2.0 * (row + 1) / VERTEX_GRID - 1.0));
            // A strip lying wholly beyond ±cellRadius clips to an empty range and is skipped;
            // columns below follow the same rule.
            if (minZ > maxZ) {
                continue;
            }
            for (int col = 0; col < VERTEX_GRID; col++) {
                double minX = Math.max(-cellRadius, bodyRadius * (2.0 * col / VERTEX_GRID - 1.0));
                double maxX = Math.min(cellRadius, bodyRadius * (2.0 * (col + 1) / VERTEX_GRID - 1.0));
                if (minX > maxX) {
                    continue;
                }
                // clamp(0, min, max) gives the cell's point nearest the centre, 0 when the cell
                // straddles it; cells whose nearest point lies past limit are skipped.
                double closestX = MapCamera.clamp(0.0, minX, maxX);
                double closestZ = MapCamera.clamp(0.0, minZ, maxZ);
                if (closestX * closestX + closestZ * closestZ > limit) {
                    continue;
                }
                double maxXSquared = Math.max(minX * minX, maxX * maxX);
                double maxDotSquared = Math.max(minZ * minZ, maxZ * maxZ) + maxXSquared;
                // The near root is never negative because the cell passed the limit test; the far
                // one is floored at 0 so corners past the limit give a finite scale instead of
                // NaN.
                double nearScale = disc / (radius + Math.sqrt(1.0 - (closestX * closestX + closestZ * closestZ) / limit));
                double farScale = disc / (radius + Math.sqrt(Math.max(0.0, 1.0 - maxDotSquared / limit)));
                double planeLeft = Math.min(minX * nearScale, minX * farScale);
                double planeRight = Math.max(maxX * nearScale, maxX * farScale);
                double sliceBottom = Math.min(minZ * nearScale, minZ * farScale);
                double sliceTop = Math.max(maxZ * nearScale, maxZ * farScale);
                double tangentBase = radius - farScale;
                double tangentWidth = radius - nearScale;
                // The X range mixes the slice with sin and cos of the centre latitude and is later
                // fed to asin, so it acts as the sine of the latitude bounds.
                double worldMinX = Math.min(tangentBase * sinLat, tangentWidth * sinLat)
                    + sliceBottom * cosLat;
                double worldMaxX = Math.max(tangentBase * sinLat, tangentWidth * sinLat)
                    + sliceTop * cosLat;
                double maxWorldY = Math.max(sliceBottom * sinLat, sliceTop * sinLat);
                double centerY = tangentBase * cosLat - maxWorldY;
                double horizon = tangentWidth * cosLat - Math.min(sliceBottom * sinLat, sliceTop * sinLat);
                double left = centerX - 0.5;
                double right = centerX + 0.5;
                // When centerY ≤ 0 ≤ horizon and planeLeft ≤ 0 ≤ planeRight the box contains the
                // origin, where the angle is undefined, so the cell keeps the full span centerX ±
                // 0.5; otherwise the span comes from its corners.
                if (centerY > 0.0
                    || horizon < 0.0
                    || planeLeft > 0.0
                    || planeRight < 0.0
                ) {
                    left = 0.0;
                    right = 0.0;
                    // Corner angles are taken relative to the box's centre direction and wrapped
                    // by IEEEremainder into −π..π, so a box crossing ±π gives no near-full span.
                    // left and right start at 0, keeping baseAngle inside; deltas of −0.3 and 0.2
                    // give left = centerX + (baseAngle − 0.3) / 2π.
                    double baseAngle = Math.atan2(planeLeft + planeRight, centerY + horizon);
                    for (int corner = 0; corner < 4; corner++) {
                        double x = (corner & 1) == 0 ? planeLeft : planeRight;
                        double y = corner < 2 ? centerY : horizon;
                        double delta = Math.IEEEremainder(Math.atan2(x, y) - baseAngle, FULL_CIRCLE);
                        left = Math.min(left, delta);
                        right = Math.max(right, delta);
                    }
                    left = centerX + (baseAngle + left) / FULL_CIRCLE;
                    right = centerX + (baseAngle + right) / FULL_CIRCLE;
                }
                // The sine is clamped because asin needs −1..1; the Y edge is then widened by 2e-7
                // and held inside 0..1.
                double topY = Math.max(0.0, MapCamera.latitudeToY(Math.toDegrees(Math.asin(MapCamera.clamp(
                    worldMaxX, -1.0, 1.0
                )))) - 2e-7);
                double bottomY = Math.min(1.0, MapCamera.latitudeToY(Math.toDegrees(Math.asin(MapCamera.clamp(
                    worldMinX, -1.0, 1.0
                )))) + 2e-7);
                // cells.size() is the next cell's index, at most 63, so each pool entry stays tied
                // to one grid position.
                Bounds bounds = cellPool[cells.size()];
                if (bounds == null) {
                    cellPool[cells.size()] = bounds = new Bounds();
                }
                // minX and maxX take the left and right longitude edges, minY and maxY the top and
                // bottom Y edges. Every edge is widened by 2e-7 so that a tile border lying exactly
                // on an edge is still counted.
                bounds.minX = left - 2e-7;
                bounds.maxX = right + 2e-7;
                bounds.minY = topY;
                bounds.maxY = bottomY;
                cells.add(bounds);
            }
        }

        // Slot 0 is filled once from the bundled asset and skipped while an upload there is
        // pending or confirmed.
        if (readyTiles[0] == null && loadingTiles[0] == null) {
            try (InputStream stream = activity.getAssets().open("esri-world-imagery-root.jpg")) {
                if (bundledTileBytes == null) {
                    // A read that fills the whole 65536-byte buffer may be truncated and one that
                    // reads nothing is empty; both are rejected.
                    byte[] input = new byte[65536];
                    int read = 0;
                    while (read < input.length) {
                        int count = stream.read(input, read, input.length - read);
                        if (count <= 0) {
                            break;
                        }
                        read += count;
                    }
                    if (read == 0 || read == input.length) {
                        throw new IOException("Invalid bundled Esri tile size");
                    }
                    bundledTileBytes = Arrays.copyOf(input, read);
                }
                Bitmap bitmap = TileFetcher.decodeTile(bundledTileBytes);
                try {
                    byte[] pixels = encodeBitmap(bitmap);
                    try {
                        uploadTile(0, ROOT_KEY, pixels);
                    } finally {
                        // The pixel array returns to the pool whether or not native accepted it,
                        // and the bitmap is recycled afterwards.
                        bufferPool.offer(pixels);
                    }
                } finally {
                    bitmap.recycle();
                }
            } catch (IOException e) {
                // A missing or bad asset aborts the rebuild with an unchecked exception rather
                // than leaving a layout without a root tile.
                throw new IllegalStateException("Missing bundled Esri World Imagery root tile", e);
            }
        }

        // The budget leaves 10 slots of headroom: 38 tiles normally, 102 when renderMode is 1.
        int tilesLimit = (renderMode == 1 ? EXTENDED_TILE_TARGET : SIMPLE_TILE_TARGET) - 10;
        // Tile under the view centre at the current zoom; centerX 0.25 at zoom 3 gives column 2.
        TileKey2 view = new TileKey2(this.zoom, Math.floorMod((int) (centerX * (1 << this.zoom)), 1 << this.zoom),
            (int) MapCamera.clamp(MapCamera.latitudeToY(key.centerLat) * (1 << this.zoom), 0.0, (1 << this.zoom) - 1.0), mapId);
        // The previous layout is kept when centre tile, map, cell count and budget match and every
        // floored cell edge is unchanged.
        boolean layout = view.equals(lastKey)
                         && layoutMapId == mapId
                         && cachedCount == cells.size()
                         && tileBudget == tilesLimit;
        int index = 0;
        for (Bounds bounds : cells) {
            int scaledMapWidth = 1 << this.zoom;
            // &= evaluates updateLastSeen even after a mismatch, so lastSeen always ends holding
            // this rebuild's edges.
            layout &= updateLastSeen(index++, (int) Math.floor(bounds.minX * scaledMapWidth));
            layout &= updateLastSeen(index++, (int) Math.floor(bounds.maxX * scaledMapWidth));
            layout &= updateLastSeen(index++, (int) Math.floor(bounds.minY * scaledMapWidth));
            layout &= updateLastSeen(index++, (int) Math.floor(bounds.maxY * scaledMapWidth));
        }

        lastKey = view;
        layoutMapId = mapId;
        cachedCount = cells.size();
        tileBudget = tilesLimit;
        if (!layout) {
            maxLevel = 0;
            // The finest level is the highest zoom whose cells fit the budget; maxLevel stays 0
            // when none does. Lists above maxLevel are left stale but every lookup stays at or
            // below it.
            for (int tileZoom = this.zoom; tileZoom > 0; tileZoom--) {
                Collection<TileKey2> tiles = collectTiles(tileZoom, tilesLimit);
                if (tiles != null && !tiles.isEmpty()) {
                    maxLevel = tileZoom;
                    levels.set(tileZoom, new ArrayList<>(tiles));
                    break;
                }
            }

            int tileTotal = levels.get(maxLevel).size();
            // With renderMode 0 the budget is 38, so the top level never passes 38 and the limit
            // stays 48; in renderMode 1 a top level of 60 tiles raises it to 112.
            tileLimit = tileTotal > SIMPLE_TILE_TARGET - 10 ? EXTENDED_TILE_TARGET : SIMPLE_TILE_TARGET;

            // A coarser level that does not fit the budget gets an empty list rather than null.
            for (int tileZoom = maxLevel - 1; tileZoom > 0; tileZoom--) {
                LinkedHashSet<TileKey2> tiles = collectTiles(tileZoom, tilesLimit);
                List<TileKey2> levelTiles = tiles == null ? Collections.emptyList() : new ArrayList<>(tiles);
                levels.set(tileZoom, levelTiles);
                tileTotal += levelTiles.size();
            }

            // Three ints per tile, finest level first: 20 tiles at zoom 6 plus 6 at zoom 5 give 78
            // ints.
            cameraTiles = new int[tileTotal * 3];
            int position = 0;
            for (int tileZoom = maxLevel; tileZoom > 0; tileZoom--) {
                for (TileKey2 tileKey : levels.get(tileZoom)) {
                    cameraTiles[position++] = tileZoom;
                    cameraTiles[position++] = tileKey.x;
                    cameraTiles[position++] = tileKey.y;
                }
            }
        }

        // A pending upload from slot 2 up is cancelled when its key left the level lists for this
        // map, or when its slot's presented bit is set while the coarser level is not ready.
        boolean coarserReady = levelReady(findCoarserLevel(maxLevel));
        for (int slot = 2; slot < ATLAS_TILES; slot++) {
            Atlas.Slot atlasTile = loadingTiles[slot];
            if (atlasTile == null) {
                continue;
            }
            TileKey2 atlasKey = (TileKey2) atlasTile.key;
            boolean visible = atlasKey.mapId == mapId
                              && atlasKey.zoom <= maxLevel
                              && levels.get(atlasKey.zoom).contains(atlasKey);
            // Bit slot % 32 of word slot / 32 + 2; slot 40 is bit 8 of word 3.
            boolean presented = (presentState[slot / 32 + 2] & 1 << slot % 32) != 0;
            if ((!visible || (presented && !coarserReady)) && nCancel(nativeHandle, slot, atlasTile.requestId)) {
                loadingTiles[slot] = null;
            }
        }
    }

    /**
     * Runs only when the held frame is current and allows fetching. After the overlay tile, it
     * finds the finest loaded level; if that level is not resident, it first makes sure a coarser
     * fallback is resident and only then fetches the finer tiles.
     */
    public final void requestMissingTiles() {
        if (destroyed
            || activeView == null
            || lastFrame == null
            || currentFrame != lastFrame
            || !lastFrame.canFetch
        ) {
            return;
        }
        // Counts uploads in flight in all slots, 0 and 1 included, as the base for the cap of 6 in
        // requestTile.
        int activeLoads = 0;
        for (Atlas.Slot request : loadingTiles) {
            if (request != null) {
                activeLoads++;
            }
        }

        long now = SystemClock.elapsedRealtime();
        if (activeView.overlay != null) {
            activeLoads = requestTile(new TileKey2(0, 0, 0, mapId), Collections.emptyList(), false, activeLoads, now);
        }

        int renderedZoom = findLoadedLevel(now, maxLevel);
        if (levelReady(renderedZoom)) {
            return;
        }

        int fallbackZoom = findLoadedLevel(now, findCoarserLevel(renderedZoom));
        // Slots left for a fallback after the rendered level and the two reserved slots: tileLimit
        // 48 with 30 rendered tiles leaves 16.
        int predictedTiles = tileLimit - 2 - levels.get(renderedZoom).size();
        for (int candidate = renderedZoom - 1; candidate > fallbackZoom; candidate--) {
            if (levels.get(candidate).size() <= predictedTiles && levelReady(candidate)) {
                fallbackZoom = candidate;
                break;
            }
        }

        // While the fallback is not ready only its tiles are requested, and as they are all in
        // retained and preferRefresh is false, none evicts another.
        if (!levelReady(fallbackZoom)) {
            for (TileKey2 key : levels.get(fallbackZoom)) {
                activeLoads = requestTile(key, levels.get(fallbackZoom), false, activeLoads, now);
            }
            return;
        }

        // Both levels are retained so finer tiles never evict the fallback, while preferRefresh
        // lets them replace presented tiles outside those lists.
        List<TileKey2> predicted = new ArrayList<>(levels.get(renderedZoom));
        predicted.addAll(levels.get(fallbackZoom));
        for (TileKey2 key : levels.get(renderedZoom)) {
            activeLoads = requestTile(key, predicted, true, activeLoads, now);
        }
    }

    /**
     * Returns activeLoads, raised by one only when cached bytes are uploaded at once. A key that
     * is resident, uploading, queued, over a cap or inside its tileTimes wait is left alone.
     */
    public final int requestTile(TileKey2 key, List<TileKey2> retained, boolean preferRefresh, int activeLoads, long now) {
        if (destroyed
            || currentFrame != lastFrame
            || isLoading(key)
        ) {
            return activeLoads;
        }
        for (Atlas.Slot request : loadingTiles) {
            if (request != null && request.key.equals(key)) {
                return activeLoads;
            }
        }
        if (pendingKeys.contains(key)) {
            return activeLoads;
        }

        // A cached tile costs only an upload, so only the cap of 6 uploads applies; an uncached
        // one is limited by maxInFlight and its tileTimes entry.
        byte[] data = cache.get(key);
        if (data != null
            ? activeLoads >= 6
            : pendingKeys.size() >= maxInFlight || tileTimes.getOrDefault(key, 0L) > now
        ) {
            return activeLoads;
        }
        int targetIndex = 1;
        int firstPresentedReplacement = -1;
        int firstUnpresentedReplacement = -1;
        int firstFreeSlot = -1;

        // Zoom 0 goes to slot 1 and other zooms search slots 2 up; a break out of the labelled
        // block leaves targetIndex at −1, which drops the request.
        scan:
        if (key.zoom != 0) {
            targetIndex = -1;
            for (int slot = 2; slot < ATLAS_TILES; slot++) {
                Atlas.Slot loading = loadingTiles[slot];
                if (loading != null) {
                    // An upload already in the same block, or a confirmed current-map tile of the
                    // same block behind one, ends the search so the block is not sent twice.
                    if (key.sameTileBlock((TileKey2) loading.key)) {
                        targetIndex = -1;
                        break scan;
                    }
                    Atlas.Slot readyRequest = readyTiles[slot];
                    if (readyRequest == null || ((TileKey2) readyRequest.key).mapId != mapId) {
                        continue;
                    }
                    if (key.sameTileBlock((TileKey2) readyRequest.key)) {
                        targetIndex = -1;
                        break scan;
                    }
                    continue;
                }

                Atlas.Slot present = readyTiles[slot];
                if (present == null) {
                    if (slot < tileLimit && firstFreeSlot < 0) {
                        firstFreeSlot = slot;
                    }
                    continue;
                }

                TileKey2 presentKey = (TileKey2) present.key;
                boolean renderedAny = (presentState[slot / 32 + 2] & 1 << slot % 32) != 0;
                // A ready tile may be evicted if it is not retained and either has not been
                // presented or preferRefresh is set.
                boolean replaceable = !retained.contains(presentKey) && (!renderedAny || preferRefresh);
                // A same-block resident tile is refreshed in place when evictable; otherwise the
                // request is dropped.
                if (key.sameTileBlock(presentKey) && presentKey.mapId == mapId) {
                    if (!replaceable) {
                        targetIndex = -1;
                        break scan;
                    }
                    targetIndex = slot;
                }

                if (slot >= tileLimit || !replaceable) {
                    continue;
                }
                if (renderedAny && firstPresentedReplacement < 0) {
                    firstPresentedReplacement = slot;
                } else if (!renderedAny && firstUnpresentedReplacement < 0) {
                    firstUnpresentedReplacement = slot;
                }
            }
            // Preference: the same-block slot, then a free slot, then an evictable unpresented
            // one, then an evictable presented one; with none, targetIndex stays −1.
            if (targetIndex >= 0) {
                // Reuse the slot already holding this tile.
            } else if (firstFreeSlot >= 0) {
                targetIndex = firstFreeSlot;
            } else if (firstUnpresentedReplacement >= 0) {
                targetIndex = firstUnpresentedReplacement;
            } else {
                targetIndex = firstPresentedReplacement;
            }
        } else if (loadingTiles[1] != null) {
            targetIndex = -1;
        }
        if (targetIndex < 0) {
            return activeLoads;
        }

        if (data != null) {
            return activeLoads + (uploadTile(targetIndex, key, data) ? 1 : 0);
        }

        pendingKeys.add(key);
        workers.execute(new TileLoadTask(this, key, activeView.overlay, bundledTileBytes, 0));
        return activeLoads;
    }

    /**
     * A new frame is made only when view, layer, epoch or fetch permission differs, so repeated
     * calls without changes schedule no render.
     */
    public final void refreshFrame() {
        if (destroyed) {
            return;
        }
        boolean buffered = activity.canFetch();
        render.FrameState frame = currentFrame;
        if (frame != null
            && frame.view == currentView
            && frame.params == currentLayer
            && frame.epoch == epoch
            && frame.canFetch == buffered
        ) {
            return;
        }
        currentFrame = new render.FrameState(currentView, currentLayer, epoch, buffered);
        scheduleRender();
    }

    /**
     * Accepts only 256×256 bitmaps with 1024-byte rows, so the copy fills the 262144-byte array
     * without padding. The caller owns the returned array and offers it back to bufferPool; on a
     * copy failure it goes back to the pool here.
     */
    public final byte[] encodeBitmap(Bitmap bitmap) throws IOException {
        if (bitmap.getWidth() != TILE_SIZE
            || bitmap.getHeight() != TILE_SIZE
            || bitmap.getRowBytes() != TILE_SIZE * 4
        ) {
            throw new IOException("Unexpected tile pixel layout");
        }
        byte[] buffer = bufferPool.poll();
        if (buffer == null) {
            buffer = new byte[TILE_SIZE * TILE_SIZE * 4];
        }
        try {
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(buffer));
        } catch (RuntimeException e) {
            bufferPool.offer(buffer);
            throw e;
        }
        return buffer;
    }

    public final boolean updateLastSeen(int index, int value) {
        boolean same = lastSeen[index] == value;
        lastSeen[index] = value;
        return same;
    }

    public final void scheduleRender() {
        if (!destroyed && renderScheduled.compareAndSet(false, true)) {
            workerHandler.post(renderTask);
        }
    }

    /**
     * A new MapStatus is built when any tracked field differs; a notification goes out when
     * forced, when a flat layer first becomes ready for this view, or when pending fetches drain
     * after earlier work or with a changed failure count.
     */
    public final void publishStatus(boolean force) {
        boolean rendered = readyTiles[0] != null;
        int activeTileLevel = activeView == null ? -1 : maxLevel;
        int displayZoom = -1;
        boolean ready = activeView != null && rendered;
        if (ready) {
            // The walk ends at 0 at the latest, since rendered means levelReady(0) holds.
            for (displayZoom = maxLevel; !levelReady(displayZoom); displayZoom--) {
            }
            // Ready needs coverage at least as fine as the coarser level, or level 1 when that is
            // 0; for maxLevel 12 with coarser level 9, displayZoom must be 9 or more.
            ready = displayZoom >= (maxLevel == 0 ? 0 : Math.max(1, findCoarserLevel(maxLevel)));
        }

        MapStatus old = status;
        String label = presentedVersion >= 0 ? "esri" : "";
        boolean notify = force
            || (lastLayer != null
            && lastLayer.flat
            && ready
            && (!old.ready || old.view != activeView))
            || (pendingKeys.isEmpty() && (old.pendingCount > 0 || old.failedTiles != failedTiles));
        // label follows presentedVersion, which is compared here, so it needs no check of its own.
        if (old.view != activeView
            || old.presentedTiles != presentedTiles
            || old.zoom != zoom
            || old.pendingCount != pendingKeys.size()
            || old.failedTiles != failedTiles
            || old.rootReady != rendered
            || old.ready != ready
            || old.displayZoom != displayZoom
            || old.presentedVersion != presentedVersion
            || old.tileLevel != activeTileLevel
        ) {
            status = new MapStatus(
                activeView,
                presentedTiles,
                zoom,
                pendingKeys.size(),
                failedTiles,
                rendered,
                ready,
                displayZoom,
                presentedVersion,
                activeTileLevel,
                label
            );
        }
        if (notify && statusPosted.compareAndSet(false, true)) {
            mainHandler.post(new OverlayTask(this, 3));
        }
    }
}
