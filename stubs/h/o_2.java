// Stand-in for JTS Polygon: shell and holes.
package h;

import java.util.ArrayList;
import java.util.Collections;

public class o_2 extends f_2 implements p_2 {
    public final j d;
    public final j[] e;

    public o_2(j shell, j[] holes) {
        d = shell;
        // Keeps null holes as given; JTS uses an empty array.
        e = holes;
    }

    @Override
    public a_2[] o() {
        ArrayList<a_2> points = new ArrayList<>();
        Collections.addAll(points, d.o());
        for (j hole : e) {
            Collections.addAll(points, hole.o());
        }
        return points.toArray(new a_2[0]);
    }

    @Override
    public void c(a.o_2 filter) {
        filter.a(this);
        d.c(filter);
        for (j hole : e) {
            hole.c(filter);
        }
    }
}
