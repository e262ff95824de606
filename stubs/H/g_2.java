// Stand-in for the map engine (modified VTM): the per-frame viewport (VTM GLViewport).
package H;

public class g_2 extends render.FrameState {
    public g_2(float width, float height, pointer.PointerSampler viewport, float[] region) {
        super(width, height, viewport, region);
    }
}
