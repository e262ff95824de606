// Stand-in for mapbox-vector-tile JtsLayer: a layer's name and geometries.
package e;

import java.util.Collection;

public final class a_2 {
    public final String a;
    public final Collection<h.f_2> b;

    public a_2(String name, Collection<h.f_2> geometries, int extent) {
        a = name;
        b = geometries;
    }
}
