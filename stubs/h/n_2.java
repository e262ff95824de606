// Stand-in for JTS Point.
package h;

public class n_2 extends f_2 {
    public final i.a_2 d;

    public n_2(i.a_2 points, L.i_2 factory) {
        // No one-point limit, unlike JTS Point.
        d = points;
    }

    @Override
    public a_2[] o() {
        return d.c;
    }
}
