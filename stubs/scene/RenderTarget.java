// Stand-in for the map engine (modified VTM): a layer with its own render buffers and worker task.
package scene;

public class RenderTarget extends A.a_2 {
    public final RenderState state = new RenderState(this);
    public Runnable pendingTask;
    public Object output = new SurfaceOutput();

    public RenderTarget(G.f_2 map) {
        super(map);
    }
}
