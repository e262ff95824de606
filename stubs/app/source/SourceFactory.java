// Stand-in for the map engine (modified VTM): a tile source (VTM TileSource).
package app.source;

public abstract class SourceFactory extends P.f_2 {
    public SourceFactory(int zoomMin, int zoomMax, int overZoom) {
        super(zoomMin, zoomMax, overZoom);
    }

    @Override
    public final P.b_2 a() {
        return newDataSource();
    }

    public abstract DataSource newDataSource();
}
