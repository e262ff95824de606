// Stand-in for JTS MultiLineString.
package h;

public class k_2 extends g_2 {
    public k_2(i_2[] lines, L.i_2 factory) {
        super(lines, factory);
    }
}
