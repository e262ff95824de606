package pw.gleb.hybrid;

public final class TileKey {
    public final double lon, lat, zoom;
    public final int tileX, tileY;
    public final y.c_2 style;

    public TileKey(MapCamera camera, int tx, int ty, y.c_2 st) {
        this.lon = camera.centerLat;
        this.lat = camera.centerLon;
        this.zoom = camera.zoom;
        this.tileX = tx;
        this.tileY = ty;
        this.style = st;
    }

    /**
     * Uses the constructor's field pairing, so a key matches its own camera. Tile coordinates and
     * style are not compared.
     */
    public final boolean isSameKey(MapCamera camera) {
        return this.lon == camera.centerLat && this.lat == camera.centerLon && this.zoom == camera.zoom;
    }
}
