// Stand-in for static helpers the shrunk build merged into one class: JTS (Coordinates.create,
// Quadrant, Assert), mapbox-vector-tile ZigZag, slf4j Util, and the map engine's FastMath,
// MercatorProjection and theme loading.
package Z;

import com.wdtinc.mapbox_vector_tile.encoding.ZigZag;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.CoordinateXYM;
import org.locationtech.jts.geom.CoordinateXYZM;
import org.locationtech.jts.geom.Coordinates;
import org.locationtech.jts.geom.Quadrant;
import org.locationtech.jts.util.Assert;
import org.slf4j.helpers.Util;

public final class f_2 {
    public static e_2 a_3;
    public static boolean b;

    public static float d(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * The JTS coordinate is built only for its class. XYZM, XYM and XY each map to their own h
     * type, and a plain Coordinate maps to h.a_2.
     */
    public static h.a_2 e(int dimension, int measures) {
        Coordinate c = Coordinates.create(dimension, measures);
        return c instanceof CoordinateXYZM ? new h.d_2()
            : c instanceof CoordinateXYM ? new h.c_2() : c instanceof CoordinateXY ? new h.b_2() : new h.a_2();
    }

    public static int f(int n) {
        return ZigZag.decode(n);
    }

    public static void m(String message, boolean assertion) {
        Assert.isTrue(assertion, message);
    }

    public static L.b_2 n(Object themeFile) {
        return L.f_2.load(themeFile);
    }

    public static int o(int x) {
        return x <= 0 ? 0 : 31 - Integer.numberOfLeadingZeros(x);
    }

    public static int t(h.a_2 p0, h.a_2 p1) {
        return Quadrant.quadrant(p1.a - p0.a, p1.b - p0.b);
    }

    public static void v(String message) {
        Util.report(message);
    }

    public static double z(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * (2 * Math.PI))) / Math.PI;
    }
}
