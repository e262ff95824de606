/*
 * Kind 0 releases the Surface held in holder.data when both exist, then empties the renderer's
 * tile cache and clears lastRequest and renderState. Any other kind calls drawLabels with no
 * request, and only while no request is pending.
 */
package pw.gleb.hybrid;

import android.view.Surface;

import app.tile.TileDecoder;

public final class SurfaceReleaseTask implements Runnable {

    public final int kind;
    public final SatelliteOverlay renderer;
    public final TileDecoder holder;

    public SurfaceReleaseTask(SatelliteOverlay renderer, TileDecoder holder, int kind) {
        this.kind = kind;
        this.renderer = renderer;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                if (holder != null) {
                    // The cache reset below runs even with no holder or surface.
                    Surface surface = (Surface) holder.data;
                    if (surface != null) {
                        surface.release();
                    }
                }
                renderer.tileCache.clear();
                renderer.lastRequest = null;
                renderer.renderState = null;
                return;
            }
            default: {
                if (renderer.pendingRequest == null) {
                    renderer.drawLabels(holder, null);
                }
                return;
            }
        }
    }
}
