// Stand-in for the map engine (modified VTM): a motion event wrapper (VTM MotionEvent).
package input;

import android.view.MotionEvent;

public final class MotionInput {
    public final MotionEvent event;

    public MotionInput(MotionEvent event) {
        this.event = event;
    }
}
