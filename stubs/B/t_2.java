// Stand-in for the map engine (modified VTM): the tile renderer (VTM TileRenderer).
package B;

public class t_2 extends H.h_2 {
    /** Bitmap alpha. */
    public float f = 1f;
    public app.tile.TileGroup group;

    public void setGroup(app.tile.TileGroup group) {
        this.group = group;
    }
}
