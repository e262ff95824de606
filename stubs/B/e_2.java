// Stand-in for the map engine (modified VTM): one entry of a tile's data list (VTM MapTile.TileData).
package B;

public class e_2 extends W.b_2 {
    public Object b;
}
