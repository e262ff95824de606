package pw.gleb.hybrid;

/** Where TileCache gets its tiles from. */
public interface TileSourceConfig {
}
