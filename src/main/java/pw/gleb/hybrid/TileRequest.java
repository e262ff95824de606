package pw.gleb.hybrid;

/** A request's camera copy together with its integer parameters and overlay. */
public final class TileRequest {
    /** Copy of the camera the request was made with. */
    public final MapCamera key = new MapCamera();
    public final int tileX;
    public final int tileY;
    public final int zoom;
    public final int layer;
    public final KmlOverlay callback;

    /**
     * Copies centre and zoom into this request's own camera, so later changes to the caller's
     * camera leave the request unchanged.
     */
    public TileRequest(MapCamera key, int tileX, int tileY, int zoom, int layer, KmlOverlay callback) {
        this.key.centerLon = key.centerLon;
        this.key.centerLat = key.centerLat;
        this.key.zoom = key.zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.layer = layer;
        this.callback = callback;
    }

    /**
     * Whether the stored camera has exactly the given centre and zoom.
     */
    public boolean matchesCoords(MapCamera key) {
        MapCamera current = this.key;
        // Exact equality, so any change in centre or zoom, however small, makes this false.
        return current.centerLon == key.centerLon
                && current.centerLat == key.centerLat
                && current.zoom == key.zoom;
    }
}
