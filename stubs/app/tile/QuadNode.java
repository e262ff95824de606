// Stand-in for the map engine (modified VTM): a quadtree node (VTM TreeNode).
package app.tile;

public class QuadNode extends TileSlot {
    public int count;
    public byte quadrant;
    public QuadNode parent, topLeft, topRight, bottomLeft, bottomRight;
}
