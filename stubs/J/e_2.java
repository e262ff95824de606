// Stand-in for the map engine (modified VTM): an extrusion bucket (VTM ExtrusionBucket): counts the building outlines it receives.
package J;

public final class e_2 extends r_2 {
    public final float groundResolution;
    public final float[] m;

    public e_2(float groundResolution, float[] colors) {
        this.groundResolution = groundResolution;
        this.m = colors;
    }

    public void j(y.b_2 element, int height, int minHeight) {
        if (height > minHeight) vertices += element.length / 2;
    }
}
