// Stand-in for the map engine (modified VTM): a map event listener (VTM Map.UpdateListener).
package tiling;

public interface TileListener {
    void onUpdate(Z.b_2 event, y.c_2 position);
}
