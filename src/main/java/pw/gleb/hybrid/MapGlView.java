/*
 * GLSurfaceView for the map that counts every ordinary render request in the map's requestCounter
 * and wraps any renderer it is given in a FrameRenderer. A counted request forces a full render,
 * while superRequestRender takes an uncounted path so FrameRenderer can reuse its last composite.
 * onResume clears the map's caches after the base resume.
 */
package pw.gleb.hybrid;

import android.opengl.GLSurfaceView;

import glview.BaseGlSurfaceView;

public final class MapGlView extends BaseGlSurfaceView {
    public final TileManager map;

    public MapGlView(TileManager map, HybridActivity activity) {
        super(activity);
        this.map = map;
    }

    // Requests a render without counting it as a new request.
    public static void superRequestRender(MapGlView view) {
        view.requestRenderUncounted();
    }

    @Override
    public final void onResume() {
        super.onResume();
        TileManager.clearCaches(this.map);
    }

    @Override
    public final void requestRender() {
        this.map.requestCounter.incrementAndGet();
        super.requestRender();
    }

    @Override
    public final void setRenderer(GLSurfaceView.Renderer renderer) {
        super.setRenderer(new FrameRenderer(this, renderer));
    }

    private void requestRenderUncounted() {
        super.requestRender();
    }
}
