// Stand-in for the map engine (modified VTM): the vector tile loader (VTM VectorTileLoader): passes each element to the layer's hooks.
package E;

import app.geo.GeometryShape;
import app.tile.Tile;

public final class c_2 extends B.k_2 {
    public P.b_2 l;

    public c_2(b_2 layer) {
        super(layer);
    }

    @Override
    protected P.b_2 source() {
        return l;
    }

    @Override
    public void processGeometry(GeometryShape shape) {
        super.processGeometry(shape);
        if (!(shape instanceof y.b_2) || !(layer instanceof pw.gleb.hybrid.StyledLayer)) return;
        O.j style = L.f_2.styleFor(((pw.gleb.hybrid.StyledLayer) layer).config, (y.b_2) shape);
        for (W.b_2 node = ((b_2) layer).hooks.a; node != null; node = node.a) {
            Object hook = ((W.c_2) node).b;
            if (hook instanceof a_2 && ((a_2) hook).a(tile(), (y.b_2) shape, style)) return;
        }
    }

    @Override
    protected void completed(Tile tile, boolean ok) {
        for (W.b_2 node = ((b_2) layer).hooks.a; node != null; node = node.a) {
            Object hook = ((W.c_2) node).b;
            if (hook instanceof B.w_2) ((B.w_2) hook).e(tile, ok);
        }
    }
}
