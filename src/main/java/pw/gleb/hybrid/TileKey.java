package pw.gleb.hybrid;

public final class TileKey {
    public final double lat, lon, zoom;
    public final int width, height;
    public final y.c_2 position;

    public TileKey(MapCamera camera, int width, int height, y.c_2 position) {
        this.lat = camera.centerLat;
        this.lon = camera.centerLon;
        this.zoom = camera.zoom;
        this.width = width;
        this.height = height;
        this.position = position;
    }

    /**
     * Compares the camera's centre and zoom only; the size and map position are not compared.
     */
    public final boolean isSameKey(MapCamera camera) {
        return this.lat == camera.centerLat && this.lon == camera.centerLon && this.zoom == camera.zoom;
    }
}
