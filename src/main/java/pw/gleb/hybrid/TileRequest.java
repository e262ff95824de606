package pw.gleb.hybrid;

/** A request's camera copy together with its integer parameters and overlay. */
public final class TileRequest {
    /** Copy of the camera the request was made with. */
    public final MapCamera key = new MapCamera();
    public final int width;
    public final int height;
    public final int renderMode;
    public final int epoch;
    public final KmlOverlay callback;

    /**
     * Copies centre and zoom into this request's own camera, so later changes to the caller's
     * camera leave the request unchanged.
     */
    public TileRequest(MapCamera key, int width, int height, int renderMode, int epoch, KmlOverlay callback) {
        this.key.centerLon = key.centerLon;
        this.key.centerLat = key.centerLat;
        this.key.zoom = key.zoom;
        this.width = width;
        this.height = height;
        this.renderMode = renderMode;
        this.epoch = epoch;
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
