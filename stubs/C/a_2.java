// Stand-in for the map engine (modified VTM): the bitmap texture pool.
package C;

public final class a_2 {
    public final int size;
    public W.b_2 c;

    public a_2(int size) {
        this.size = size;
    }

    /** Frees one pooled item. */
    public void c(W.b_2 item) {
        item.a = null;
    }
}
