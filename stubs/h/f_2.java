// Stand-in for JTS Geometry: user data, parts and coordinates.
package h;

import java.util.LinkedHashMap;

/**
 * Derives emptiness and the first coordinate from the array o() returns, so subclasses supply only
 * that array.
 */
public abstract class f_2 {
    public LinkedHashMap<String, Object> c;

    public boolean u() {
        return o().length == 0;
    }

    public int r() {
        return 1;
    }

    public f_2 q(int n) {
        return this;
    }

    public a_2 m() {
        a_2[] points = o();
        return points.length == 0 ? null : points[0];
    }

    public abstract a_2[] o();

    public void c(a.o_2 filter) {
        filter.a(this);
    }
}
