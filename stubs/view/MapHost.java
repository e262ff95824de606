// Stand-in for the map engine (modified VTM): the map view (VTM MapView), a GLSurfaceView that owns the map.
package view;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class MapHost extends GLSurfaceView {
    public final MapState state;
    public final MapState sampler;
    public final G.f_2 a;
    public final G.f_2 map;

    public MapHost(Context context) {
        super(context);
        state = new MapState(this);
        sampler = state;
        a = state;
        map = state;
        setEGLContextClientVersion(2);
        setRenderer(state);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
