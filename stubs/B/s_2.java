// Stand-in for the map engine (modified VTM): the tile manager (VTM TileManager): picks the tiles a position needs and queues them for the loaders.
package B;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import G.f_2;
import app.tile.QuadNode;
import app.tile.Tile;
import app.tile.TileDecoder;
import app.tile.TileSet;
import display.SizedSurface;
import grid.TileCallback;
import map.ViewTransform;
import tile.TileStrategy;
import tiling.TileRing;

public class s_2 {
    /** Events for a tile that loaded or failed. */
    public static final Z.b_2 E = new Z.b_2("tile loaded"), G = new Z.b_2("tile failed");

    public final f_2 g;
    public final int cacheLimit;
    /** Zoom range. */
    public int c, d = 20;
    public double tileScale = 1;
    public TileStrategy strategy, v;
    public final TileDecoder decoder = new TileDecoder();
    public final Object lock = new Object(), o = lock;
    public TileSet tileSet;
    public int revision;
    public final TileRing ring = new TileRing(), t = ring, resolving = ring;
    public Object selected;
    public int selectedZoom;
    public final Object target;
    public final ViewTransform transform;
    /** Extra zoom levels asked for by zoom limiters. */
    public final Set<Integer> f = ConcurrentHashMap.newKeySet();
    public final Events B_3 = new Events();
    /** Tiles the last position needs. */
    public final Set<Tile> visible = ConcurrentHashMap.newKeySet();

    public s_2(f_2 map, int cacheLimit) {
        this.g = map;
        this.cacheLimit = cacheLimit;
        this.target = new SizedSurface(map.view);
        this.transform = map.transform;
    }

    public final void load(Tile tile) {
        tile.setState((byte) 2);
        ring.add(tile);
    }

    public final boolean covers(Tile tile) {
        return visible.contains(tile);
    }

    public final boolean d(g_2 tile) {
        return visible.contains(tile);
    }

    /**
     * Chooses the zoom for the position, walks the visible tiles (at most cacheLimit) and queues
     * the ones without data.
     */
    public final void update(y.c_2 position) {
        camera.CameraPosition pos = position.copy();
        int zoom = Math.max(c, Math.min(d, util.Log2Util.floorLog2((int) Math.max(1, pos.scale * tileScale))));
        float[] box = new float[8];
        transform.mapCorners(0f, box);
        Set<Tile> wanted = new HashSet<>();
        new TileCallback() {
            @Override
            public void visitRow(int row, int column, int end) {
                for (int x = column; x < end && wanted.size() < cacheLimit; x++) {
                    wanted.add(tile(Math.floorMod(x, 1 << zoom), row, zoom));
                }
            }
        }.onTile(pos.x, pos.y, pos.scale, zoom, box);
        visible.retainAll(wanted);
        visible.addAll(wanted);
        synchronized (lock) {
            selected = tileSet;
            selectedZoom = zoom;
            if (tileSet != null && tileSet.update(pos, zoom, c, cacheLimit, box)) revision++;
        }
    }

    /** Whether a queued tile is still needed: visible, or in the tile set's current tiles. */
    public final boolean wanted(Tile tile) {
        synchronized (lock) {
            return visible.contains(tile) || tileSet != null && TileSet.containsTile(tileSet.current, tileSet.currentCount, tile);
        }
    }

    final Tile tile(int x, int y, int zoom) {
        Tile tile;
        synchronized (lock) {
            tile = (Tile) decoder.getNodeValue(x, y, zoom);
            if (tile == null) {
                QuadNode node = decoder.getOrCreateNode(x, y, zoom);
                tile = new Tile(node, x, y, zoom);
                node.value = tile;
            }
        }
        if (tile.hasState(1)) load(tile);
        return tile;
    }

    public final void fire(Z.b_2 event, Tile tile) {
        for (Object listener : B_3.listeners) {
            if (listener instanceof r_2) ((r_2) listener).b(event, tile);
        }
    }

    /** Listeners of tile events. */
    public static final class Events {
        public final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

        public void b(r_2 listener) {
            listeners.add(listener);
        }

        public void e(Object listener) {
            listeners.remove(listener);
        }
    }
}
