// Stand-in for the map engine (modified VTM): an area style (VTM AreaStyle).
package style;

public class ColorSource extends app.style.Palette {
}
