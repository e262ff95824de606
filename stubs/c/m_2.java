// Stand-in for the vector-tile Tile message: parses with com.wdtinc.mapbox_vector_tile.VectorTile.Tile.
package c;

import b.c_2;
import b.d_2;

import com.wdtinc.mapbox_vector_tile.VectorTile.Tile;

import java.util.ArrayList;
import java.util.List;

public final class m_2 implements c_2 {
    public static final d_2<Tile> g = new d_2<>(Tile.parser(), m_2::new);
    public final List<i_2> d = new ArrayList<>();

    public m_2(Tile tile) {
        tile.getLayersList().forEach(layer -> d.add(new i_2(layer)));
    }
}
