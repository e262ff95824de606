package pw.gleb.hybrid;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part (Robolectric): a SurfaceView's holder has a valid Surface, as on a device, where Robolectric's own
 * holder has none. Registered in robolectric.properties for the start command and the tests.
 */
@Implements(SurfaceView.class)
public class HostSurfaceShadow extends ShadowSurfaceView {
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The GL map view gets the same holder; its pause and resume stay Robolectric's no-ops, no GL thread runs. */
    @Implements(GLSurfaceView.class)
    public static class Gl extends HostSurfaceShadow {
        @Implementation
        protected void onPause() {}

        @Implementation
        protected void onResume() {}
    }
}
