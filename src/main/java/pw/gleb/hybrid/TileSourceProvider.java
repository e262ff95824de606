/*
 * Tile source that keeps the TileManager, a possibly null ancestor-tile provider and the source
 * name. Each call to a() creates a new TileProvider with the argument 2, bound to this object.
 */
package pw.gleb.hybrid;

public final class TileSourceProvider extends P.f_2 {
    public final TileManager manager;
    public final TileProvider cacheSource;

    public final String sourceName;

    public TileSourceProvider(TileManager manager, TileProvider cacheSource, String sourceName) {
        super(0, 19, 0);
        this.manager = manager;
        this.cacheSource = cacheSource;
        this.sourceName = sourceName;
    }

    @Override
    public final P.b_2 a() {
        return new TileProvider(2, this);
    }
}
