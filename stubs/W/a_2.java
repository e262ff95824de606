// Stand-in for the map engine (modified VTM): a list of tile loader hooks.
package W;

public final class a_2 {
    public b_2 a;
}
