/*
 * Base for gestures: keeps the host view given at construction and a replaceable listener; onReset
 * does nothing unless overridden.
 */
package gesture;

import host.HostView;
import render.GestureListener;

public abstract class BaseGesture {

    public final HostView context;
    public GestureListener listener;

    public BaseGesture(HostView context) {
        this.context = context;
    }

    public GestureListener getListener() {
        return listener;
    }

    public void onReset() {
    }
}
