// Stand-in for the map engine (modified VTM): the tile renderer (VTM TileRenderer): takes the manager's tiles each frame and marks new data ready; it draws nothing.
package app.tile;

import java.util.Arrays;

import render.FrameInfo;
import render.FrameState;
import render.RenderPass;

public class BaseTileLayer extends B.t_2 {
    public final TileList layerTiles = new TileList();
    private final TileList drawList = new TileList();
    public int extraTileCount;
    public boolean enabled;
    public boolean ready;
    public boolean preload;
    public int frameGeneration;

    /** Frame entry: prepare, update and mark ready. */
    public final void render(RenderPass pass) {
        prepare(pass);
        if (enabled) update(pass);
        ready = enabled;
    }

    public void draw(FrameInfo frame) {
        collectDrawable(drawList);
        for (int i = 0; i < drawList.size; i++) {
            Tile tile = drawList.items[i];
            drawTile(tile, frame, 0, tile.x / (double) (1 << tile.zoom), false);
        }
        if (hasFallbacks()) drawFallbacks(frame);
    }

    /** Takes the tiles the manager holds for the position. */
    public synchronized void prepare(FrameState frame) {
        frameGeneration++;
        for (int i = 0; i < layerTiles.size; i++) layerTiles.items[i].loaded = false;
        layerTiles.clear();
        extraTileCount = 0;
        if (group != null) {
            for (Tile tile : group.visible) {
                if (layerTiles.size == layerTiles.items.length) {
                    layerTiles.items = Arrays.copyOf(layerTiles.items, layerTiles.size * 2);
                }
                tile.loaded = true;
                tile.generation = frameGeneration;
                layerTiles.items[layerTiles.size++] = tile;
            }
        }
        enabled = layerTiles.size > 0;
    }

    /** Marks tiles with new data ready, as far as canLoad allows. */
    public synchronized void update(FrameState frame) {
        for (int i = 0; i < layerTiles.size; i++) {
            Tile tile = layerTiles.items[i];
            if (tile.hasFlag(4) && canLoad()) tile.setState((byte) 8);
        }
    }

    public boolean canLoad() {
        return true;
    }

    public synchronized void clear() {
        layerTiles.clear();
        enabled = false;
        ready = false;
    }

    public void recycle() {
        clear();
    }

    public synchronized Integer collectDrawable(TileList list) {
        list.clear();
        for (int i = 0; i < layerTiles.size; i++) {
            Tile tile = layerTiles.items[i];
            if (!tile.hasFlag(8)) continue;
            if (list.size == list.items.length) list.items = Arrays.copyOf(list.items, list.size * 2);
            list.items[list.size++] = tile;
        }
        return list.size > 0 ? Integer.valueOf(list.items[0].zoom) : null;
    }

    public void drawFallbacks(FrameState frame) {
    }

    public boolean hasFallbacks() {
        return false;
    }

    public boolean acceptsLevel(FrameState frame, int level) {
        return group == null || level >= group.c && level <= group.d;
    }

    /** Drawing is left out of the stand-in. */
    public void drawTile(Tile tile, FrameState frame, int pass, double offset, boolean fallback) {
    }
}
