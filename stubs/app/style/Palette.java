// Stand-in for the map engine (modified VTM): an area style (VTM AreaStyle).
package app.style;

public class Palette extends O.j {
    public int color;
}
