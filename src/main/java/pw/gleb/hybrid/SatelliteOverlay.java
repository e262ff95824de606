/*
 * Draws settlement labels on a transparent TextureView layered over the map. The live request sits
 * in pendingRequest. scheduleDraw posts the single drawTask to a background HandlerThread, and an
 * AtomicBoolean collapses repeated posts. drawLabels paints the prepared labelMarks only while its
 * request still matches the current generation and surface. Per-tile results enter an
 * access-ordered cache through onTilesLoaded, and uncached or retryable tiles trigger a delayed
 * retryTask. The surface texture callbacks create and release the drawing slot, and each calls
 * refreshRequest so the generation advances.
 */
package pw.gleb.hybrid;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.Surface;
import android.view.TextureView;

import render.TileRequest;
import app.tile.TileDecoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Settlement labels drawn on a transparent texture above the map. */
public final class SatelliteOverlay extends TextureView implements TextureView.SurfaceTextureListener {
    public static final int[] EMPTY_INTS = {};
    public static final Label[] EMPTY_LABELS = {};
    public static final LabelComparator LABEL_ORDER = new LabelComparator(1);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Background-priority thread whose looper drives workerHandler; draws, retries and surface
     * releases run there in the order they are posted.
     */
    public final HandlerThread workerThread = new HandlerThread("SatelliteOverlay",
            Process.THREAD_PRIORITY_BACKGROUND);
    public final Handler workerHandler;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public final float density;
    public final AssetManager assets;
    /**
     * Set when drawTask is posted, so repeated scheduleDraw calls add at most one posting until
     * the flag is cleared again.
     */
    public final AtomicBoolean drawQueued = new AtomicBoolean();
    public final LabelPlacementTask drawTask = new LabelPlacementTask(this, 0);
    public final LabelPlacementTask retryTask = new LabelPlacementTask(this, 1);

    public TextPaint labelPaint;
    public volatile TileRequest renderState;
    public volatile RenderRequest pendingRequest;
    public TileDecoder surfaceSlot;
    public RenderRequest lastRequest;
    public boolean scheduled;
    public volatile boolean released;

    public int[] reservedBoxes = EMPTY_INTS;
    public volatile int selectedIndex = -1;
    /**
     * Incremented by resetSelection; drawLabels and onTilesLoaded ignore requests and results that
     * carry an older value.
     */
    public int generation;

    public int visibleTileCount;
    public final long[] visibleTileKeys = new long[16];
    /**
     * Access order is enabled, so the iterator's first key is the least recently used entry, which
     * onTilesLoaded evicts.
     */
    public final LinkedHashMap tileCache = new LinkedHashMap(48, .75f, true);

    public final LabelSlot[] labelSlots = new LabelSlot[16];
    public final PriorityQueue labelHeap = new PriorityQueue(16, new LabelComparator(0));
    /**
     * Fixed pool of 100 label records; only the first labelCount entries are painted.
     */
    public final LabelSlot2[] labelMarks = new LabelSlot2[100];
    public final float[] scratch = new float[2];
    public int labelCount;

    public SatelliteOverlay(HybridActivity activity) {
        super(activity);
        density = activity.getResources().getDisplayMetrics().density;
        assets = activity.getAssets();
        setOpaque(false);
        setAlpha(0f);
        // Takes no clicks, focus or accessibility role.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setSurfaceTextureListener(this);
        for (int i = 0; i < labelSlots.length; i++)
            labelSlots[i] = new LabelSlot();
        for (int i = 0; i < labelMarks.length; i++)
            labelMarks[i] = new LabelSlot2();
        workerThread.start();
        // The thread must start before getLooper is called, which is why workerHandler is assigned
        // last.
        workerHandler = new Handler(workerThread.getLooper());
    }

    /** Keeps at most 640 labels of a tile, sorted by LABEL_ORDER; a tile that fails to parse has none. */
    public static Label[] decodeLabels(int z, int x, int y, byte[] bytes) {
        try {
            Label[] parsed = (Label[]) TileProvider.parseSettlements(z, x, y, bytes).payload;
            // The cap is applied before sorting, so the 640 labels kept are the first in parse
            // order, not the highest under LABEL_ORDER.
            Label[] result = parsed.length > 640 ? Arrays.copyOf(parsed, 640) : parsed;
            if (result.length > 1)
                Arrays.sort(result, LABEL_ORDER);
            return result;
        } catch (IOException | RuntimeException ignored) {
            return EMPTY_LABELS;
        }
    }

    public final boolean drawLabels(TileDecoder slot, RenderRequest request) {
        try {
            // The Surface wrapping the slot's SurfaceTexture is created on the first draw and kept
            // in slot.data.
            if (slot.data == null)
                slot.data = new Surface((SurfaceTexture) slot.target);
            Canvas canvas = ((Surface) slot.data).lockHardwareCanvas();
            try {
                // The clear runs before the staleness check, so a stale or released request still
                // posts an empty frame that erases old labels.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                RenderRequest current = pendingRequest;
                // Drawing proceeds only if the request is still current: same generation and same
                // surface slot, with nothing released.
                if (request == null || released
                        || current == null || current.generation != request.generation || current.decoder != slot)
                    return false;
                // Scales from the request's logical size to the buffer's size, so label positions
                // stay in request coordinates.
                canvas.scale(canvas.getWidth() / (float) request.width,
                        canvas.getHeight() / (float) request.height);
                for (int i = 0; i < labelCount; i++) {
                    LabelSlot2 label = labelMarks[i];
                    labelPaint.setTextSize(label.textSize);
                    // Each label is drawn twice: a dark stroke forms a halo, then a white fill
                    // goes on top.
                    labelPaint.setStyle(Paint.Style.STROKE);
                    labelPaint.setStrokeWidth(2.7f * density);
                    labelPaint.setColor(0xEE14191C);
                    canvas.drawText(label.text, label.x, label.y, labelPaint);
                    labelPaint.setStyle(Paint.Style.FILL);
                    labelPaint.setColor(0xFFFFFFFF);
                    canvas.drawText(label.text, label.x, label.y, labelPaint);
                }
            } finally {
                ((Surface) slot.data).unlockCanvasAndPost(canvas);
            }
            return true;
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            return false;
        }
    }

    public final void onTilesLoaded(int generation, long tileKey, OverlayResult result) {
        // Clearing the in-flight flag first means scheduleRetry is no longer blocked, even when
        // this result is then discarded.
        scheduled = false;
        RenderRequest current = pendingRequest;
        if (released || current == null)
            return;
        // A null result or one from an older generation is not cached; only the latest request may
        // schedule a retry.
        if (result == null || current.generation != generation) {
            if (current == lastRequest)
                scheduleRetry(current);
            return;
        }
        // Failed loads are cached too, so findUncachedKey can hold off their retry until the stored
        // time.
        tileCache.put(tileKey, result);
        // Beyond 56 entries the least recently accessed tile is evicted.
        if (tileCache.size() > 56)
            tileCache.remove(tileCache.keySet().iterator().next());
        // A tile with labels triggers a redraw; an empty or failed tile instead tries to continue
        // loading the remaining tiles.
        if (result.labels != null && result.labels.length > 0)
            scheduleDraw();
        else if (current == lastRequest)
            scheduleRetry(current);
    }

    public final void clearRequest() {
        if (released || pendingRequest == null)
            return;
        pendingRequest = null;
        resetSelection();
        // A retry already posted for the cleared request is dropped.
        workerHandler.removeCallbacks(retryTask);
        TileDecoder slot = surfaceSlot;
        if (slot != null)
            workerHandler.post(new SurfaceReleaseTask(this, slot, 1));
        scheduleDraw();
    }

    public final void resetSelection() {
        generation++;
        selectedIndex = -1;
        setAlpha(0f);
    }

    /** Returns the first recent tile key that is not cached or whose failed load may be retried, else -1. */
    public final long findUncachedKey(RenderRequest request) {
        for (int i = 0; i < visibleTileCount; i++) {
            long key = visibleTileKeys[i];
            OverlayResult result = (OverlayResult) tileCache.get(key);
            // Because && binds tighter than ||, a key qualifies if it was never cached, or if it
            // failed (labels null) and the request time has reached retryAt.
            if (result == null || result.labels == null && request.time >= result.retryAt)
                return visibleTileKeys[i];
        }
        return -1;
    }

    public final void refreshRequest() {
        RenderRequest current = pendingRequest;
        resetSelection();
        if (current != null) {
            // Keeps the centre, zoom, size and time but takes the new generation, the current
            // surfaceSlot and the current reservedBoxes, so drawLabels rejects every request built
            // earlier.
            pendingRequest = new RenderRequest(current.centerX, current.centerY, current.zoom, current.width,
                    current.height, surfaceSlot, reservedBoxes, generation, current.time);
            scheduleDraw();
        }
    }

    public final void scheduleDraw() {
        if (!released && drawQueued.compareAndSet(false, true))
            workerHandler.post(drawTask);
    }

    public final void scheduleRetry(RenderRequest request) {
        // Skipped while a load is in flight, or when every visible tile is cached and not yet due
        // for retry.
        if (scheduled || findUncachedKey(request) < 0)
            return;
        // Fires 150 ms after the request time; a request at 1000 with now at 1100 waits 50 ms, and
        // a time already passed posts at once.
        long delay = request.time + 150 - SystemClock.uptimeMillis();
        workerHandler.postDelayed(retryTask, Math.max(0, delay));
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (released)
            return;
        surfaceSlot = new TileDecoder(surface);
        // The refreshed request points at the new slot, so the next draw targets it.
        refreshRequest();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TileDecoder slot = surfaceSlot;
        // A texture that is not the current slot's returns true, letting the system release it;
        // for the slot, false leaves release to the worker task posted below.
        if (released || slot == null || (SurfaceTexture) slot.target != surface)
            return true;
        surfaceSlot = null;
        // Refreshing before posting the release makes any draw still queued for the old slot
        // stale.
        refreshRequest();
        workerHandler.post(new ResourceReleaser(2, slot));
        return false;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (!released && surfaceSlot != null && (SurfaceTexture) surfaceSlot.target == surface)
            refreshRequest();
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
