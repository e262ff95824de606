/*
 * Shows the overlay on a transparent TextureView and feeds scene updates to an OverlayRenderer
 * that exists only while the surface is available. Scene changes reach the renderer through
 * scheduleScene. scheduleFrame keeps one Choreographer callback pending while the scene's popup
 * animation is still running. Destroying the surface drops the renderer, cancels that callback and
 * shuts the renderer's executor down.
 */
package pw.gleb.hybrid;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.TextureView;

public final class MapTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public OverlayRenderer renderer;
    public FrameState scene;
    public boolean frameScheduled;
    public final FrameDispatcher frameCallback = new FrameDispatcher(this, 2);

    public final void scheduleFrame() {
        // Nothing is posted when a callback is already pending, there is no popup, or the popup
        // ended; a start of 1000 ms and a duration of 300 ms stop at uptime 1300.
        if (frameScheduled || scene == null || scene.popup == null || SystemClock.uptimeMillis() >= scene.popup.startTime + scene.popup.durationMs) {
            return;
        }
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public final void updatePressed(int sceneIndex, String pressedId) {
        if (scene == null) {
            return;
        }

        String previous = scene.pressedId;
        // Rebuilds only for the same index and a changed pressed id, when the credit is shown or
        // the old or new pressed id is "credit".
        if (scene.index == sceneIndex && !previous.equals(pressedId) && (this.scene.creditShown || "credit".equals(pressedId) || "credit".equals(previous))) {
            // A new FrameState is built, so a scene already handed to the renderer is not modified
            // by this change.
            scene = new FrameState(scene.index, scene.layerId, scene.dark, scene.creditShown, pressedId, scene.creditText, scene.attribution, scene.fileNote, scene.elements, scene.scale, scene.selected, scene.popup);

            OverlayRenderer overlayRenderer = this.renderer;
            if (overlayRenderer != null) {
                overlayRenderer.scheduleScene(scene);
                scheduleFrame();
            }
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        renderer = new OverlayRenderer(surfaceTexture, getContext().getAssets());
        renderer.scheduleScene(scene);
        scheduleFrame();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        OverlayRenderer overlayRenderer = renderer;
        // Cleared first, so updatePressed and size changes stop scheduling onto this renderer.
        renderer = null;

        if (frameScheduled) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            frameScheduled = false;
        }

        if (overlayRenderer == null)
            return true;

        // Under the renderer's lock, released makes later scheduleScene calls return at once. The
        // final task is queued before shutdown, which still runs tasks already queued.
        synchronized (overlayRenderer) {
            overlayRenderer.released = true;
            overlayRenderer.pendingState = null;
            overlayRenderer.executor.execute(new RenderTask(overlayRenderer, 1));
            overlayRenderer.executor.shutdown();
        }

        // False leaves releasing the SurfaceTexture to the caller, not the view; true, when no
        // renderer existed, lets the view release it.
        return false;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        OverlayRenderer overlayRenderer = renderer;
        if (overlayRenderer != null) {
            overlayRenderer.scheduleScene(scene);
        }
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public MapTextureView(HybridActivity hybridActivity) {
        super(hybridActivity);
        setOpaque(false);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which hides the view from accessibility services.
        setImportantForAccessibility(2);
        setSurfaceTextureListener(this);
    }
}
