// Stand-in for JTS MultiPolygon.
package h;

public class m_2 extends g_2 implements p_2 {
    public m_2(o_2[] polygons, L.i_2 factory) {
        super(polygons, factory);
    }
}
