// Stand-in for JTS CoordinateXYZM.
package h;

public class d_2 extends a_2 {
}
