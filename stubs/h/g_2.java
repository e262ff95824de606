// Stand-in for JTS GeometryCollection.
package h;

import java.util.ArrayList;
import java.util.Collections;

public class g_2 extends f_2 {
    public final f_2[] d;

    public g_2(f_2[] geometries, L.i_2 factory) {
        // Keeps null as given; JTS turns null into an empty array.
        d = geometries;
    }

    @Override
    public int r() {
        return d.length;
    }

    @Override
    public f_2 q(int n) {
        return d[n];
    }

    @Override
    public a_2[] o() {
        ArrayList<a_2> points = new ArrayList<>();
        for (f_2 part : d) {
            Collections.addAll(points, part.o());
        }
        return points.toArray(new a_2[0]);
    }

    @Override
    public void c(a.o_2 filter) {
        filter.a(this);
        for (f_2 part : d) {
            part.c(filter);
        }
    }
}
