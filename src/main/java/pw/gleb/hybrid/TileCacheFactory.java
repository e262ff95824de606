package pw.gleb.hybrid;

/** The OpenMapTiles source of TileManager's cache; TileCacheLoader does the fetching. */
public final class TileCacheFactory implements TileSourceConfig {
}
