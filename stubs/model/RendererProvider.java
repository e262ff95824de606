// Stand-in for the map engine (modified VTM): a tile source (VTM TileSource).
package model;

public abstract class RendererProvider extends P.f_2 {
    public RendererProvider(int zoomMin, int zoomMax, int overZoom) {
        super(zoomMin, zoomMax, overZoom);
    }

    @Override
    public final P.b_2 a() {
        return createRenderer();
    }

    public abstract Renderer createRenderer();
}
