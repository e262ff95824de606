// Stand-in for the map engine (modified VTM): the bitmap tile loader (VTM BitmapTileLoader).
package C;

public final class b_2 extends B.k_2 {
    private final P.b_2 source;

    public b_2(B.j layer, P.f_2 tileSource) {
        super(layer);
        this.source = tileSource.a();
    }

    @Override
    protected P.b_2 source() {
        return source;
    }
}
