// Stand-in for the map engine (modified VTM): a map tile (VTM MapTile) with its state flags and data.
package app.tile;

import app.content.TileContent;
import data.TileData;

public class Tile extends B.g_2 {
    public final TileSlot node;
    /** State bits: 1 none, 2 loading, 4 new data, 8 ready. */
    public byte flags = 1;
    public boolean loaded;
    public int generation;
    public Tile parent;
    private TileData tileData;
    private TileContent tileContent;

    public Tile(TileSlot node, int x, int y, int zoom) {
        super(x, y, (byte) zoom);
        this.node = node;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final boolean hasState(int state) {
        return (flags & state) != 0;
    }

    public final void setState(byte state) {
        flags = state;
    }

    public final synchronized TileData data() {
        return tileData;
    }

    public final synchronized void setData(TileData data) {
        tileData = data;
    }

    public final synchronized TileContent content() {
        if (tileContent == null) tileContent = new TileContent();
        return tileContent;
    }
}
