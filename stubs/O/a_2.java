// Stand-in for the map engine (modified VTM): an area style builder (VTM AreaStyle.AreaBuilder).
package O;

public final class a_2 {
    /** Colour. */
    public int d;

    public a_2 b() {
        d = 0;
        return this;
    }
}
