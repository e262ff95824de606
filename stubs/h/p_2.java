// Stand-in for JTS Polygonal.
package h;

public interface p_2 {
}
