/*
 * Applies background results. Kind 0 stores or rejects one encoded tile and then asks for more
 * tiles. Kind 1 installs a layer setup and hands the request to the UI thread, kind 2 sends a
 * listener update if the listener is still registered, and any other kind passes decoded bytes to
 * a TileDecoder.
 */
package pw.gleb.hybrid;

import android.os.SystemClock;

import pw.gleb.hybrid.Tiles.Callback;
import host.HostListeners;
import host.HostView;
import render.FrameState;
import tiling.TileListener;
import support.FrameResult;

/** Delivers the outcome of background tile and layer work; the branch is chosen by {@code kind}. */
public final class TileResultTask implements Runnable {
  public final Object owner;
  public final Object payload;
  public final Object data;
  public final int kind;

  public TileResultTask(Object owner, Object payload, Object data, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
    this.data = data;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        GlobeTiles tiles = (GlobeTiles) owner;
        TileKey2 key = (TileKey2) payload;
        byte[] result = (byte[]) data;
        // Removed before the destroyed check, so this happens on every path.
        tiles.pendingKeys.remove(key);
        if (!tiles.destroyed) {
          FrameState frame = tiles.currentFrame;
          // Results whose map id differs from the current id or the frame epoch are not cached.
          if (frame != null && key.mapId == tiles.mapId && key.mapId == frame.epoch) {
            if (result != null) {
              // A success clears any earlier failure time.
              tiles.tileTimes.remove(key);
              tiles.cache.put(key, result);
            } else {
              // The whole map is dropped once it holds 256 entries.
              if (tiles.tileTimes.size() >= 256) {
                 tiles.tileTimes.clear();
              }
              // failed tile: not retried for 20 seconds
              tiles.tileTimes.put(key, SystemClock.elapsedRealtime() + 20000L);
              tiles.failedTiles++;
            }
          } else if (result != null) {
             // The unused buffer goes back to the pool.
             tiles.bufferPool.offer(result);
          }
          tiles.requestMissingTiles();
          tiles.publishStatus(false);
        }
        break;
      }
      case 1: {
        TileManager mgr = (TileManager) owner;
        TileLayerSetup setup = (TileLayerSetup) payload;
        FrameResult request = (FrameResult) data;
        if (setup != null) {
          // Atomic update of the shared state, skipped when there is no setup.
          mgr.stateRef.updateAndGet(new StateUpdater(setup, 0));
        }
        mgr.activeRequest = request;
        mgr.activity.runOnUiThread(new ResultRunnable(mgr, request, 0));
        break;
      }
      case 2: {
        TileManager mgr = (TileManager) owner;
        HostView view = (HostView) payload;
        TileListener listener = (TileListener) data;
        if (mgr.stateRef.get() != TileManager.EMPTY_STATE) {
          HostListeners listeners = view.listeners;
          boolean hasListener;
          synchronized (listeners) {
            // Checked under the listeners lock, while the callback runs outside it.
            hasListener = listeners.registered.contains(listener);
          }
          if (hasListener) {
            listener.onUpdate(HostView.UPDATE, view.currentState());
            view.clearPending();
          }
        }
        break;
      }
      default: {
        TileDecoder dec = (TileDecoder) owner;
        Callback cb = (Callback) payload;
        byte[] data = (byte[]) this.data;
        dec.onDecoded(cb, data);
      }
    }
  }
}
