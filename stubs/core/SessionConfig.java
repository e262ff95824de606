// Stand-in for the map engine (modified VTM): the map (VTM Map) under the name core.SessionConfig.
package core;

public class SessionConfig extends host.HostView {
    public SessionConfig(view.MapHost view) {
        super(view);
    }
}
