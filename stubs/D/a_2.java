// Stand-in for the map engine (modified VTM): a building element waiting for its tile.
package D;

public final class a_2 {
    public y.b_2 a;
    public O.f_2 b;
}
