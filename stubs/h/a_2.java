// Stand-in for JTS Coordinate (2-D); toJts hands coordinates on to org.locationtech.jts.geom.Coordinate.
package h;

import org.locationtech.jts.geom.Coordinate;

public class a_2 {
    public double a;
    public double b;

    public boolean d(a_2 other) {
        return a == other.a && b == other.b;
    }

    /**
     * j and e stay NaN in d_2, unlike JTS CoordinateXYZM.
     */
    public double j() {
        return Double.NaN;
    }

    public double e() {
        return Double.NaN;
    }

    public static Coordinate[] toJts(a_2[] points) {
        Coordinate[] result = new Coordinate[points.length];
        for (int n = 0; n < points.length; n++) {
            result[n] = new Coordinate(points[n].a, points[n].b);
        }
        return result;
    }
}
