package pw.gleb.hybrid;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Runnable that does one of four jobs on its resource, chosen by kind: marks a HybridLayer running
 * and requests a render, recycles a decoder's bitmap, releases a surface and its SurfaceTexture,
 * or runs a wrapped Runnable at a lower thread priority.
 */
public final class ResourceReleaser implements Runnable {
    public final int kind;
    public final Object resource;

    public ResourceReleaser(int kind, Object resource) {
        this.kind = kind;
        this.resource = resource;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HybridLayer hybridLayer = (HybridLayer) resource;
                hybridLayer.running = true;
                // A render is requested only while the owner's state is not the shared
                // EMPTY_STATE, compared by reference.
                if (hybridLayer.owner.stateRef.get() != TileManager.EMPTY_STATE) {
                    hybridLayer.owner.mapView.requestRender();
                }
                break;
            }
            case 1:
                TileDecoder decoder = (TileDecoder) resource;
                Bitmap bitmap = decoder.decodedBitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                    // The field is set to null after recycling, so a second run finds nothing to
                    // recycle.
                    decoder.decodedBitmap = null;
                    break;
                }
                break;
            case 2: {
                app.tile.TileDecoder texture = (app.tile.TileDecoder) resource;
                Surface surface = (Surface) texture.data;
                if (surface != null) {
                    surface.release();
                }
                ((SurfaceTexture) texture.target).release();
                break;
            }
            default:
                Runnable runnable = (Runnable) resource;
                // Priority 10 is Android's background priority. It changes the priority of the
                // current thread for as long as that thread lives, not just for this call.
                android.os.Process.setThreadPriority(10);
                runnable.run();
                break;
        }
    }
}
