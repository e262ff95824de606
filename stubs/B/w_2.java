// Stand-in for the map engine (modified VTM): a tile loader process hook (VTM zoom limiter hook).
package B;

public interface w_2 {
    void d();

    void e(g_2 tile, boolean loaded);

    void f();
}
