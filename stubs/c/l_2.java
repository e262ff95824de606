// Stand-in for the vector-tile Tile.Value message: reads com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value.
package c;

import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value;

public class l_2 {
    private final Value value;
    public final float f;
    public final double g;
    public final long h;
    public final long i;
    public final long j;
    public final boolean k;

    public l_2(Value value) {
        this.value = value;
        f = value.getFloatValue();
        g = value.getDoubleValue();
        h = value.getIntValue();
        i = value.getUintValue();
        j = value.getSintValue();
        k = value.getBoolValue();
    }

    public boolean A() {
        return value.hasBoolValue();
    }

    public boolean B() {
        return value.hasDoubleValue();
    }

    public boolean C() {
        return value.hasFloatValue();
    }

    public boolean D() {
        return value.hasIntValue();
    }

    public boolean E() {
        return value.hasSintValue();
    }

    public boolean F() {
        return value.hasStringValue();
    }

    public boolean G() {
        return value.hasUintValue();
    }

    public String z() {
        return value.getStringValue();
    }
}
