// Stand-in for the map engine (modified VTM): a render theme (VTM IRenderTheme).
package L;

public interface b_2 {
}
