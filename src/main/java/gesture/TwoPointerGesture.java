/*
 * Reads the first pointer's position from each motion event. With exactly two pointers it also
 * reads the second pointer, sets the start, pinch and scale flags, clears the drag, rotate and
 * fling flags, and stores the angle and distance between the two.
 */
package gesture;

import host.HostView;
import input.MotionInput;
import pointer.PointerSampler;
import touch.TouchListener;

public final class TwoPointerGesture extends BaseGesture implements TouchListener {

    public float x1, y1, x2, y2;
    public double angle, distance;
    public boolean pinching, scaling, started, rotating,
            dragging, flinging, fingerUp, stale;

    public long eventTime;
    public float spanStart, spanEnd;

    public boolean tracking, reported;

    public final PointerSampler sampler = new PointerSampler();
    public final VelocityTracker velocityTracker = new VelocityTracker();
    public final VelocityTracker secondVelocityTracker = new VelocityTracker();
    public final VelocityTracker thirdVelocityTracker = new VelocityTracker();

    public TwoPointerGesture(HostView context) {
        super(context);
    }

    @Override
    public final void onMotionEvent(MotionInput input) {
        final int pc = input.event.getPointerCount();

        x1 = input.event.getX(0);
        y1 = input.event.getY(0);

        // With one or three pointers only the first position changes, and all flags keep their
        // values.
        if (pc == 2) {
            dragging = false;
            rotating = false;
            flinging = false;
            started = true;
            pinching = true;
            scaling = true;

            x2 = input.event.getX(1);
            y2 = input.event.getY(1);

            final double dx = x1 - x2;
            final double dy = y1 - y2;

            // Radians from the second pointer to the first; points (3, 4) and (0, 0) give distance
            // 5.
            angle = Math.atan2(dy, dx);
            distance = Math.sqrt(dy * dy + dx * dx);
        }
    }

}
