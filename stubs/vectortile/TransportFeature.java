// Stand-in for the vector-tile Tile.Value message under the name TransportationTile uses: the same as proto.TileValue.
package vectortile;

import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value;

import proto.TileValue;

public final class TransportFeature extends TileValue {
    public static final TransportFeature EMPTY = new TransportFeature(Value.getDefaultInstance());
    public static final b.d_2<Value> PARSER = new b.d_2<>(Value.parser(), TransportFeature::new);

    public TransportFeature(Value value) {
        super(value);
    }
}
