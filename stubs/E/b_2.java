// Stand-in for the map engine (modified VTM): the vector tile layer (VTM VectorTileLayer): starts its loaders and keeps its hooks.
package E;

public class b_2 extends B.j {
    public final W.a_2 hooks = new W.a_2();

    public b_2(G.f_2 map, B.s_2 manager, B.t_2 renderer) {
        super(map, manager, renderer);
        d = new B.k_2[i()];
        for (int n = 0; n < d.length; n++) {
            d[n] = new c_2(this);
            d[n].start();
        }
    }
}
