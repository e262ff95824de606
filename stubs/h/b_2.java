// Stand-in for JTS CoordinateXY.
package h;

public class b_2 extends a_2 {
}
