/*
 * StyledLayer that differs from its parent only in that i() returns 2.
 */
package pw.gleb.hybrid;

public final class SecondaryTileLayer extends StyledLayer {
    @Override
    public final int i() {
        return 2;
    }

    public SecondaryTileLayer(G.f_2 hostView, B.s_2 tileGroup, P.f_2 tileSource, L.b_2 config) {
        super(hostView, tileGroup, tileSource, config);
    }
}
