// Stand-in for the map engine (modified VTM): the tile layer (VTM TileLayer): on map events its manager picks tiles; its loaders fetch them.
package tile;

import app.tile.Tile;
import app.tile.TileGroup;

public class TileJob extends A.a_2 implements tiling.TileListener {
    public final TileGroup c, tileSet;
    public B.k_2[] d = new B.k_2[0];
    public P.f_2 e;
    /** Tiles the current position needs. */
    public final java.util.Set<Tile> cache;

    public TileJob(G.f_2 map, B.s_2 manager, B.t_2 renderer) {
        super(map);
        c = tileSet = (TileGroup) manager;
        cache = c.visible;
        b = renderer;
        renderer.setGroup(c);
    }

    /** Map event: a clear event reloads the tiles, every event updates the wanted tiles. */
    public void c(Z.b_2 event, y.c_2 position) {
        if (event == G.f_2.i) {
            c.ring.b();
            for (Tile tile : c.visible) tile.setState((byte) 1);
        }
        c.update(position);
    }

    @Override
    public final void onUpdate(Z.b_2 event, y.c_2 position) {
        c(event, position);
    }

    public final void requestRefresh(Z.b_2 event, y.c_2 position) {
        c(event, position);
    }

    public H.h_2 g() {
        return b;
    }

    /** Detach: stops the loaders. */
    public void h() {
        for (B.k_2 loader : d) loader.release();
    }

    public int i() {
        return 4;
    }

    public final void onReset() {
        c.ring.b();
    }
}
