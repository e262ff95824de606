// Stand-in for the map engine (modified VTM): a tile loader hook node.
package W;

public final class c_2 extends b_2 {
    public final Object b;

    public c_2(Object hook) {
        this.b = hook;
    }
}
