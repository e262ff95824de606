// Stand-in for the map engine (modified VTM): the map (VTM Map): keeps the position, the listeners and the frame entry point.
package G;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import camera.CameraPosition;
import gesture.BaseGesture;
import host.HostListeners;
import map.ViewTransform;
import render.FrameInfo;
import render.GestureListener;
import tile.TileJob;
import view.MapHost;

public class f_2 implements GLSurfaceView.Renderer {
    /** Clear event (tiles are reloaded). */
    public static final Z.b_2 i = new Z.b_2("clear");
    /** Update event. */
    public static final Z.b_2 o = new Z.b_2("update");
    public static final Z.b_2 POSITION = new Z.b_2("position");

    public final MapHost view;
    public final HostListeners listeners = new HostListeners();
    public final ViewTransform transform;
    public int width, height;

    public f_2(MapHost view) {
        this.view = view;
        this.transform = new ViewTransform(this);
    }

    public final CameraPosition pointerSampler() {
        return transform.position.copy();
    }

    public final CameraPosition currentState() {
        return pointerSampler();
    }

    public final CameraPosition currentPosition() {
        return pointerSampler();
    }

    /** Hands the position to every tile layer, then asks for a frame. */
    public final void refresh() {
        CameraPosition position = pointerSampler();
        for (Object listener : listeners.registered) {
            if (listener instanceof TileJob) ((TileJob) listener).c(POSITION, position);
        }
        view.requestRender();
    }

    /** Nothing is held back in the stand-in, so there is nothing to drop. */
    public final void clearPending() {
    }

    public final void a() {
        view.requestRender();
    }

    public final void d() {
        refresh();
    }

    public final float viewWidth() {
        int w = width > 0 ? width : view.getWidth();
        return w > 0 ? w : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public final float viewHeight() {
        int h = height > 0 ? height : view.getHeight();
        return h > 0 ? h : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
    }

    /** One frame: each render session's listener is updated, then drawn when it is ready. */
    @Override
    public void onDrawFrame(GL10 gl) {
        CameraPosition position = pointerSampler();
        float[] box = new float[8];
        transform.mapCorners(0f, box);
        FrameInfo frame = new FrameInfo(viewWidth(), viewHeight(), position, box);
        for (Object listener : listeners.registered) {
            if (!(listener instanceof BaseGesture)) continue;
            GestureListener renderer = ((BaseGesture) listener).getListener();
            if (renderer == null) continue;
            renderer.stop(frame);
            if (renderer.stopped) renderer.drawFrame(frame);
        }
    }
}
