// Stand-in for the map engine (modified VTM): the building renderer (VTM BuildingRenderer); it draws nothing.
package D;

public final class b_2 extends H.h_2 {
    public final B.t_2 tiles;
    public final B.x limiter;
    public final boolean translucent;

    public b_2(B.t_2 tiles, B.x limiter, boolean translucent) {
        this.tiles = tiles;
        this.limiter = limiter;
        this.translucent = translucent;
    }
}
