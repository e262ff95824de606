// Stand-in for the map engine (modified VTM): a tile's render buckets (VTM RenderBuckets).
package app.content;

import java.util.HashMap;

public final class TileContent {
    private final HashMap<Long, TileData> layers = new HashMap<>();

    /** The bucket for level and type (2 = polygon), made on first use. */
    public synchronized Object getLayer(int level, int type) {
        return layers.computeIfAbsent(((long) level << 32) | type, k -> new TileData());
    }
}
