// Stand-in for the map engine (modified VTM): a render theme (VTM IRenderTheme).
package style;

public interface RenderProgram extends L.b_2 {
}
