// Stand-in for the map engine (modified VTM): a render style (VTM RenderStyle).
package O;

public class j {
    /** The current style. */
    public j b = this;
}
