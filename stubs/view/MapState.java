// Stand-in for the map engine (modified VTM): the map (VTM Map) under the name view.MapState.
package view;

public class MapState extends core.SessionConfig {
    public MapState(MapHost view) {
        super(view);
    }
}
