// Stand-in for the map engine (modified VTM): a tile image handed to a loader (VTM setTileImage).
package app.output;

public abstract class OutputTarget {
}
