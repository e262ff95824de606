// Stand-in for the map engine (modified VTM): a layer renderer (VTM LayerRenderer) as the map's frame callback.
package render;

public abstract class GestureListener {
    /** Ready to render. */
    public boolean stopped;

    public abstract void drawFrame(FrameInfo frame);

    public abstract void stop(FrameInfo frame);
}
