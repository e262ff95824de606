// Stand-in for the vector-tile Tile.Layer message: reads com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Layer.
package c;

import b.d2;

import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Layer;

import java.util.ArrayList;
import java.util.List;

public final class i_2 {
    private final Layer layer;
    public final List<e_2> g = new ArrayList<>();
    public final d2 h;
    public final List<l_2> i = new ArrayList<>();
    public final int j;

    public i_2(Layer layer) {
        this.layer = layer;
        layer.getFeaturesList().forEach(feature -> g.add(new e_2(feature)));
        h = new d2(layer.getKeysList());
        layer.getValuesList().forEach(value -> i.add(new l_2(value)));
        j = layer.getExtent();
    }

    public String z() {
        return layer.getName();
    }
}
