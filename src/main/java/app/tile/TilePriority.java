package app.tile;

import data.TileData;

public final class TilePriority {
    /**
     * Marks a tile with new data ready (flag 8) and returns 1; returns 0 while its data is
     * missing.
     */
    public static int priorityOf(Tile tile) {
        TileData data = tile.data();
        if (!tile.hasFlag(4) || data == null || data.payload == null) {
            return 0;
        }
        tile.setState((byte) 8);
        return 1;
    }
}
