// Stand-in for the map engine (modified VTM): a quadtree node's tile slot (VTM TileNode).
package app.tile;

public class TileSlot {
    public Object value;
}
