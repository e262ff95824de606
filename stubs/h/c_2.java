// Stand-in for JTS CoordinateXYM.
package h;

public class c_2 extends a_2 {
}
