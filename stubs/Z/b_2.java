// Stand-in for two things the shrunk build merged: the map engine's Event (its name) and
// mapbox-vector-tile's MvtReader.RingClassifier, which hands the rings to MvtReader.RING_CLASSIFIER_V2_1.
package Z;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public class b_2 {
    public final String name;

    public b_2(String name) {
        this.name = name;
    }

    /**
     * Each JTS ring is mapped back to its source by identity, so each polygon holds the caller's
     * h.j rings in place of the JTS rings the classifier returns.
     */
    public List<h.o_2> g(List<h.j> rings, L.i_2 factory) {
        IdentityHashMap<LinearRing, h.j> source = new IdentityHashMap<>();
        List<LinearRing> jtsRings = new ArrayList<>(rings.size());
        for (h.j ring : rings) {
            LinearRing jtsRing = factory.createLinearRing(h.a_2.toJts(ring.d.c));
            source.put(jtsRing, ring);
            jtsRings.add(jtsRing);
        }
        ArrayList<h.o_2> polygons = new ArrayList<>();
        for (Polygon polygon : MvtReader.RING_CLASSIFIER_V2_1.classifyRings(jtsRings, factory)) {
            h.j[] holes = new h.j[polygon.getNumInteriorRing()];
            for (int n = 0; n < holes.length; n++) {
                holes[n] = source.get(polygon.getInteriorRingN(n));
            }
            polygons.add(new h.o_2(source.get(polygon.getExteriorRing()), holes));
        }
        return polygons;
    }
}
