/*
 * Choreographer frame callback whose kind picks the action. Kinds 0 and 1 pass the frame time to
 * HybridActivity's inertia and settings-layout handlers, and any other kind redraws a
 * MapTextureView overlay. The target must match its kind, or the cast throws.
 */
package pw.gleb.hybrid;

import android.view.Choreographer;
import android.view.KeyEvent;

public final class FrameDispatcher implements Choreographer.FrameCallback {
    public final int kind;
    public final KeyEvent.Callback target;

    public FrameDispatcher(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (kind) {
            case 0:
                HybridActivity.forwardInertiaFrame(
                        (HybridActivity) target, frameTimeNanos);
                break;
            case 1:
                HybridActivity.forwardSettingsLayout(
                        (HybridActivity) target, frameTimeNanos);
                break;
            default: {
                MapTextureView view2 = (MapTextureView) target;
                // The pending flag is cleared on every path, including paths where no new frame is
                // scheduled.
                view2.frameScheduled = false;
                OverlayRenderer renderer = view2.renderer;
                if (renderer != null) {
                    FrameState scene = view2.scene;
                    // The callback schedules another frame only while a scene with a popup exists,
                    // so frames stop once the popup or the renderer is gone.
                    if (scene != null && scene.popup != null) {
                        renderer.scheduleScene(scene);
                        view2.scheduleFrame();
                    }
                }
                break;
            }
        }
    }
}
