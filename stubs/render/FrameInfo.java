// Stand-in for the map engine (modified VTM): the per-frame viewport (VTM GLViewport) with its position.
package render;

public class FrameInfo extends RenderPass {
    public final y.c_2 transform;

    public FrameInfo(float width, float height, pointer.PointerSampler viewport, float[] region) {
        super(width, height, viewport, region);
        this.transform = viewport;
    }
}
