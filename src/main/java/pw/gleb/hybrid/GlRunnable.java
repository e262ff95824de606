/*
 * Hands a HybridLayer over to a TileManager in two steps, chosen by kind. A nonzero kind joins
 * every thread in the layer's sublayers, then reposts itself with kind 0 on the activity's UI
 * thread. Kind 0 queues the layer on pendingQueue and requests a map render, unless the manager's
 * state is EMPTY_STATE.
 */
package pw.gleb.hybrid;

public final class GlRunnable implements Runnable {
    public final int kind;
    public final TileManager target;
    public final HybridLayer loader;

    public GlRunnable(TileManager target, HybridLayer loader, int kind) {
        this.kind = kind;
        this.target = target;
        this.loader = loader;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                TileManager view = target;
                if (view.stateRef.get() != TileManager.EMPTY_STATE) {
                    view.pendingQueue.add(loader);
                    view.mapView.requestRender();
                }
            }

            default -> {
                // Wait for all worker threads, then hand the layer over on the UI thread
                for (Thread span : loader.sublayers) {
                    try {
                        span.join();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops, so the layer is never handed
                        // over.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                target.activity.runOnUiThread(new GlRunnable(target, loader, 0));
            }
        }
    }
}
