// Stand-in for JTS CoordinateArraySequence (X and Y ordinates).
package i;

public class a_2 {
    public int a;
    public int b;
    public h.a_2[] c;

    public double c(int index, int ordinate) {
        // Nonzero ordinates give b, unlike JTS.
        return ordinate == 0 ? c[index].a : c[index].b;
    }

    public void d(int index, int ordinate, double value) {
        if (ordinate == 0) {
            c[index].a = value;
        } else {
            c[index].b = value;
        }
    }
}
