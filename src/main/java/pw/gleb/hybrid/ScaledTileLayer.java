/*
 * BaseTileLayer variant that starts TileManager.maxThreadCount workers and marks its TileLayer for
 * selection mode and high priority. A retina layer scales by the inverse of the screen density;
 * any other layer uses the owner's density, multiplied by TileManager.SQRT2 when render mode 1 is
 * on.
 */
package pw.gleb.hybrid;

public final class ScaledTileLayer extends BaseTileLayer {
    public final TileManager manager;
    public final boolean retina;

    public ScaledTileLayer(TileManager manager, G.f_2 hostView, P.f_2 s, int cacheLimit, boolean retina) {
        super(manager, hostView, s, cacheLimit);
        this.manager = manager;
        this.retina = retina;
        this.c.v = new B.p_2(1, this.c);
        // BaseTileLayer's constructor ends by assigning a TileLayer to b, and this cast relies on
        // that.
        app.tile.TileLayer layer = (app.tile.TileLayer) this.b;
        layer.selectionMode = true;
        layer.highPriority = true;
    }

    @Override
    public final int i() {
        return TileManager.maxThreadCount;
    }

    @Override
    public final double getScale() {
        // Example: a retina layer on a density-3 screen gives 1/3, and densities below 1 count as
        // 1, giving 1.
        return this.retina ? (1.0d / Math.max(1.0f, this.manager.mapView.getResources().getDisplayMetrics().density)) : super.getScale() * (this.manager.renderMode == 1 ? TileManager.SQRT2 : 1.0d);
    }
}
