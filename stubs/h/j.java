// Stand-in for JTS LinearRing.
package h;

public class j extends i_2 {
    public j(i.a_2 points, L.i_2 factory) {
        super(points, factory);
    }
}
