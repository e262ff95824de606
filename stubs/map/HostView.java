// Stand-in for the map engine (modified VTM): the map (VTM Map) under the name map.HostView.
package map;

public class HostView extends G.f_2 {
    public static final Z.b_2 KIND_REFRESH = G.f_2.i;

    public HostView(view.MapHost view) {
        super(view);
    }
}
