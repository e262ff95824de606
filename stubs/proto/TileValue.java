// Stand-in for the vector-tile Tile.Value message under the name PlaceLayerReader uses: the same as c.l_2.
package proto;

import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value;

public class TileValue extends c.l_2 {
    public static final TileValue DEFAULT_INSTANCE = new TileValue(Value.getDefaultInstance());
    public static final b.d_2<Value> PARSER = new b.d_2<>(Value.parser(), TileValue::new);

    public TileValue(Value value) {
        super(value);
    }
}
