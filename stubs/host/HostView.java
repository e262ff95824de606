// Stand-in for the map engine (modified VTM): the map (VTM Map) under the name host.HostView.
package host;

public class HostView extends map.HostView {
    public static final Z.b_2 UPDATE = G.f_2.o;

    public HostView(view.MapHost view) {
        super(view);
    }
}
