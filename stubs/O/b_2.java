// Stand-in for the map engine (modified VTM): an area style (VTM AreaStyle).
package O;

public final class b_2 extends style.ColorSource {
    public b_2(a_2 builder) {
        color = builder.d;
    }
}
