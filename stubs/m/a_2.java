// Stand-in for JTS io.Ordinate.
package m;

public enum a_2 {
    X, Y, Z, M
}
