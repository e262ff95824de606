// Stand-in for the map engine (modified VTM): the label layer (VTM LabelLayer); its renderer draws nothing.
package F;

public final class c_2 extends scene.RenderTarget {
    public final E.b_2 layer;

    public c_2(G.f_2 map, E.b_2 layer) {
        super(map);
        this.layer = layer;
        b = new H.h_2();
    }
}
