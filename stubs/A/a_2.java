// Stand-in for the map engine (modified VTM): a map layer (VTM Layer).
package A;

public class a_2 {
    public final G.f_2 a;
    public H.h_2 b;

    public a_2(G.f_2 map) {
        this.a = map;
    }
}
