// Stand-in for the map engine (modified VTM): a layer renderer (VTM LayerRenderer); it draws nothing.
package H;

public class h_2 {
    /** Ready to render. */
    public boolean a;

    /** Setup. */
    public void b() {
    }

    /** Update for a frame. */
    public void c(g_2 viewport) {
        a = true;
    }

    /** Render a frame. */
    public void a(g_2 viewport) {
    }
}
