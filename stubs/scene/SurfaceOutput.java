// Stand-in for the map engine (modified VTM): the output surface of a RenderTarget.
package scene;

public final class SurfaceOutput {
    public final Handle handle = new Handle();

    /** The stand-in holds no surface, so releasing frees nothing. */
    public static final class Handle {
        public void release() {
        }
    }
}
