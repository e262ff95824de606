// Stand-in for JTS LinearComponentExtracter: collects the line components handed to it.
package a;

import java.util.Collection;

public final class o_2 {
    public Collection<h.f_2> g;

    public o_2(int kind) {
    }

    public void a(h.f_2 geometry) {
        if (geometry instanceof h.i_2) {
            g.add(geometry);
        }
    }
}
