// Stand-in for the map engine (modified VTM): an extrusion style (VTM ExtrusionStyle).
package O;

public final class f_2 extends j {
    /** Default height in metres. */
    public final int c;
    /** Side, top and line colours as r, g, b, a floats. */
    public final float[] e;

    public f_2(int defaultHeight, float[] colors) {
        this.c = defaultHeight;
        this.e = colors;
    }
}
