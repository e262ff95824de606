// Stand-in for the vector-tile Tile.Feature message: reads com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Feature.
package c;

import b.V1;
import b.d_2;

import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Feature;

public final class e_2 {
    public static final d_2<Feature> j = new d_2<>(Feature.parser(), e_2::new);
    public final V1 e;
    public final int f;
    public final V1 g;

    public e_2(Feature feature) {
        e = new V1(feature.getTagsList());
        f = feature.getType().getNumber();
        g = new V1(feature.getGeometryList());
    }

    public int z(int index) {
        return g.get(index);
    }
}
