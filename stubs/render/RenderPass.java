// Stand-in for the map engine (modified VTM): the per-frame viewport (VTM GLViewport).
package render;

public class RenderPass extends H.g_2 {
    public RenderPass(float width, float height, pointer.PointerSampler viewport, float[] region) {
        super(width, height, viewport, region);
    }
}
