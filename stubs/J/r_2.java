// Stand-in for the map engine (modified VTM): a render bucket (VTM RenderBucket).
package J;

public class r_2 extends W.b_2 {
    public int vertices;

    /** Compile (upload). */
    public void i() {
    }

    /** Clear. */
    public void f() {
        vertices = 0;
    }
}
