// Stand-in for the map engine (modified VTM): a frame: the globe frame snapshot or the engine's viewport.
package render;

import pw.gleb.hybrid.TileParams;
import pw.gleb.hybrid.TileRequest;

public class FrameState {
    public final TileRequest view;
    public final TileParams params;
    public final int epoch;
    public final boolean canFetch;
    public final float width, height;
    public final pointer.PointerSampler viewport;
    /** Screen corners around the centre in pixels (x, y pairs). */
    public final float[] region;

    public FrameState(TileRequest view, TileParams params, int epoch, boolean canFetch) {
        this.view = view;
        this.params = params;
        this.epoch = epoch;
        this.canFetch = canFetch;
        this.width = this.height = 0f;
        this.viewport = null;
        this.region = null;
    }

    public FrameState(float width, float height, pointer.PointerSampler viewport, float[] region) {
        this.view = null;
        this.params = null;
        this.epoch = 0;
        this.canFetch = false;
        this.width = width;
        this.height = height;
        this.viewport = viewport;
        this.region = region;
    }
}
