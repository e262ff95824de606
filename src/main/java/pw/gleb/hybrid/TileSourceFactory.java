/*
 * Tile source that holds a KmlOverlay; each call to a() creates a new TileProvider with the
 * argument 3, bound to this factory.
 */
package pw.gleb.hybrid;

public final class TileSourceFactory extends P.f_2 {
    public final KmlOverlay source;

    public TileSourceFactory(KmlOverlay overlay) {
        super(0, 19, 0);
        this.source = overlay;
    }

    @Override
    public final P.b_2 a() {
        return new TileProvider(3, this);
    }
}
