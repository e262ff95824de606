// Stand-in for JTS MultiPoint.
package h;

public class l_2 extends g_2 {
    public l_2(n_2[] points, L.i_2 factory) {
        super(points, factory);
    }
}
