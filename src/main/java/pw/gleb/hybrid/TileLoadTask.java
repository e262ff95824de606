/*
 * Kind 0 builds one tile's encoded bytes and always posts them back as a TileResultTask of kind 0,
 * with null on failure. Other kinds check that a hybrid layer tile is still wanted and visible,
 * mark it state 2, insert it into its group's ring queue and wake the sublayer locks.
 */
package pw.gleb.hybrid;

import android.graphics.Bitmap;

import camera.CameraPosition;
import display.SizedSurface;
import app.tile.Tile;
import app.tile.TileDirtyTracker;
import app.tile.TileGroup;
import tiling.TileLock;
import tiling.TileRing;

/**
 * Background task: kind 0 renders and encodes a tile bitmap, any other kind queues a tile
 * of a hybrid layer for drawing.
 */
public final class TileLoadTask implements Runnable {
  /**
   * Untyped slots read by kind: kind 0 uses GlobeTiles, TileKey2, KmlOverlay or null, and byte[];
   * the others use HybridLayer, FlagState, Tile and TileGroup.
   */
  public final Object owner;
  public final Object payload;
  public final Object extra;
  public final Object data;
  public final int kind;

  public TileLoadTask(Object owner, Object payload, Object extra, Object data, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
    this.extra = extra;
    this.data = data;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        GlobeTiles tiles = (GlobeTiles) owner;
        TileKey2 key = (TileKey2) payload;
        KmlOverlay overlay = (KmlOverlay) extra;
        byte[] compressed = (byte[]) data;
        // Declared outside the try so that finally can recycle the bitmap and a failure leaves
        // result null.
        Bitmap bitmap = null;
        byte[] result = null;
        try {
          int x = key.x;
          int zoom = key.zoom;
          int tileY = key.y;
          // Zoom 0 decodes the bytes passed in; any other zoom fetches the tile, and the
          // compressed bytes go unused.
          if (zoom == 0) {
            bitmap = TileFetcher.decodeTile(compressed);
          } else {
            bitmap = TileFetcher.fetchSatelliteTile(x, tileY, zoom);
          }
          if (overlay != null) {
            Bitmap composed = overlay.renderTile(zoom, x, tileY, bitmap);
            if (composed != null) {
               // The replaced bitmap is recycled here, and finally recycles the composite.
               bitmap.recycle();
               bitmap = composed;
            }
          }
          result = tiles.encodeBitmap(bitmap);
        } catch (Exception e) {
          // a failed tile is reported with a null result
        } finally {
          if (bitmap != null) bitmap.recycle();
        }
        // Posted on every path; the result task removes the key from pending.
        tiles.workerHandler.post(new TileResultTask(tiles, key, result, 0));
        break;
      }
      default: {
        HybridLayer layer = (HybridLayer) owner;
        FlagState flags = (FlagState) payload;
        Tile tile = (Tile) extra;
        TileGroup group = (TileGroup) data;
        // Cleared before any check, so it is off even when the task stops early.
        flags.enabled = false;
        // Also stops when the layer's cache maps the tile to a different FlagState object, or when
        // fetching is not possible.
        if (layer.baseDirty || layer.owner.stateRef.get() == TileManager.EMPTY_STATE
            || !layer.owner.activity.canFetch() || layer.cache.get(tile) != flags) break;

        CameraPosition position = layer.owner.mapView.sampler.currentPosition();
        if (!tile.hasState(1) || !group.covers(tile)
            || ((SizedSurface) group.target).surface.getWidth() <= 0
            || ((SizedSurface) group.target).surface.getHeight() <= 0) break;

        TileDirtyTracker tracker = new TileDirtyTracker(tile);
        float[] cornerPx = new float[8];
        group.transform.mapCorners(0.0F, cornerPx);
        // Uses the current camera position and the group's mapped corners; only a dirty tile is
        // queued.
        tracker.update(position.x, position.y, position.z, tile.zoom, cornerPx);
        if (!tracker.dirty) break;

        tile.setState((byte) 2);
        TileRing ring = group.ring;

        boolean priority = group.selected != null && tile.zoom == group.selectedZoom;

        // Tiles of the selected zoom join the front section, all others go after the back section.
        synchronized (ring) {
          // Live items start at head; front and back are absolute end indices of two sections,
          // made relative to head below.
          Tile[] oldQ = ring.items;
          int headOffset = 0;
          if (oldQ != null) {
            headOffset = oldQ.length - ring.head;
          }
          int frontCount = 0;
          int backCount = 0;
          if (oldQ != null) {
            frontCount = Math.max(0, ring.front - ring.head);
            backCount = Math.max(0, ring.back - ring.head);
          }
          int insertIndex = priority ? frontCount : backCount;
          // Example: length 6, head 2, front 3 and back 5 give 4 live items; a priority tile goes
          // to index 1, front becomes 2 and back becomes 4.
          Tile[] newQ = new Tile[headOffset + 1];
          if (headOffset > 0) {
            System.arraycopy(ring.items, ring.head, newQ, 0, insertIndex);
            System.arraycopy(ring.items, ring.head + insertIndex,
              newQ, insertIndex + 1, headOffset - insertIndex);
          }
          newQ[insertIndex] = tile;
          int newFront = priority ? (frontCount + 1) : frontCount;
          synchronized (ring) {
            ring.items = newQ;
            ring.front = newFront;
            // Back grows by one in both cases, and head resets to 0 because the copy starts at 0.
            ring.back = backCount + 1;
            ring.head = 0;
          }
        }

        flags.count++;
        // Wakes one thread waiting on each sublayer lock.
        for (TileLock l : layer.sublayers) {
          synchronized (l) {
            l.notify();
          }
        }
        break;
      }
    }
  }
}
