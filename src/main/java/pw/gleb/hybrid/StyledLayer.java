/*
 * A styled tile layer built over a fresh TileLayer. It copies cfg.b and cfg.c onto the group and
 * gives each child its own cfg.a() result. c replaces mode o with i before delegating to the
 * parent. g returns no renderer, and i reports the shared decode thread count.
 */
package pw.gleb.hybrid;

public class StyledLayer extends E.b_2 {
    public final L.b_2 config;

    public StyledLayer(G.f_2 view, B.s_2 group, P.f_2 cfg, L.b_2 config) {
        super(view, group, new app.tile.TileLayer());
        this.config = config;
        this.e = cfg;
        group.c = cfg.b;
        group.d = cfg.c;
        B.k_2[] children = this.d;
        int count = children.length;

        for (int index = 0; index < count; ++index) {
            E.c_2 child = (E.c_2) children[index];
            P.b_2 value = cfg.a();
            child.l = value;
        }
    }

    @Override
    public final void c(Z.b_2 mode, y.c_2 state) {
        if (mode == G.f_2.o) mode = G.f_2.i;
        super.c(mode, state);
    }

    @Override
    public final H.h_2 g() {
        return null;
    }

    @Override
    public int i() {
        return TileManager.decodeThreadCount;
    }
}
