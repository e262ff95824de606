// Stand-in for the map engine (modified VTM): an input listener (VTM InputListener).
package touch;

public interface TouchListener {
    void onMotionEvent(input.MotionInput input);
}
