// Stand-in for the map engine (modified VTM): a render theme (VTM IRenderTheme).
package style;

public interface StyleSheet extends L.b_2 {
}
