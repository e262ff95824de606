// Stand-in for the map engine (modified VTM): the platform adapter (VTM CanvasAdapter).
package w;

public final class a_2 {
    /** Platform: 1 is Android. */
    public static final int d = 1;
}
