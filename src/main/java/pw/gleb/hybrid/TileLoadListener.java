/*
 * Handles tile events from a HybridLayer's source to bring more workers online and to retry loads.
 * Events are ignored while the layer's baseDirty is set or the owner's state is EMPTY_STATE. A
 * B.s_2.E event clears the tile's retry record, and a B.s_2.G event posts a TileLoadTask. Retry
 * records are FlagState entries in the layer's cache, keyed by tile.
 */
package pw.gleb.hybrid;

import java.util.HashMap;

public final class TileLoadListener implements B.r_2 {
    public final HybridLayer owner;
    public final B.k_2[] workers;

    public TileLoadListener(HybridLayer hybridLayer, B.k_2[] workers) {
        this.owner = hybridLayer;
        this.workers = workers;
    }

    // A finished tile activates one more worker; on the other event a delayed retry is queued, at most twice.
    @Override
    public final void b(Z.b_2 event, B.g_2 tile) {
        final HybridLayer layer = this.owner;
        final HashMap cache = layer.cache;
        TileManager scene = layer.owner;
        if (!layer.baseDirty) {
            MapGlView view = scene.mapView;
            HybridActivity activity = scene.activity;
            if (scene.stateRef.get() != TileManager.EMPTY_STATE) {
                if (event == B.s_2.E) {
                    cache.remove(tile);
                    int active = layer.activeWorkers;
                    // Wakes the worker at the old activeWorkers index, so the active count never grows
                    // past workerLimit.
                    if (active < layer.workerLimit) {
                        layer.activeWorkers = active + 1;
                        final B.k_2 worker = this.workers[active];
                        synchronized (worker) {
                            if (!worker.i) {
                                worker.i = true;
                                worker.notify();
                            }
                        }
                    }
                    // Only the render request depends on activity.canFetch(); the worker step
                    // above happens regardless.
                    if (activity.canFetch()) {
                        view.requestRender();
                    }
                } else if (event == B.s_2.G && activity.canFetch()) {
                    final B.s_2 group = layer.source.c;
                    // Before a retry is recorded, cache entries for tiles that the group's d()
                    // rejects are removed.
                    cache.keySet().removeIf(new PredicateAdapter(0, group));
                    final FlagState flagState = (FlagState) cache.computeIfAbsent(tile, new CacheEntryFactory());
                    // While enabled is set, no new task is posted for the tile. The delay is 200
                    // ms while count is 0 and 800 ms after that.
                    if (!flagState.enabled && flagState.count < 2) {
                        flagState.enabled = true;
                        view.postDelayed(new TileLoadTask(layer, flagState, tile, group, 1), ((flagState.count == 0) ? 200L : 800L));
                    }
                }
            }
        }
    }
}
