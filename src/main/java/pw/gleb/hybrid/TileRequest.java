package pw.gleb.hybrid;

/** A request's camera copy together with its integer parameters and overlay. */
public final class TileRequest {
    /** Copy of the camera the request was made with. */
    public final MapCamera camera = new MapCamera();
    public final int width;
    public final int height;
    public final int renderMode;
    public final int epoch;
    public final KmlOverlay overlay;

    /**
     * Copies centre and zoom into this request's own camera, so later changes to the caller's
     * camera leave the request unchanged.
     */
    public TileRequest(MapCamera camera, int width, int height, int renderMode, int epoch, KmlOverlay overlay) {
        this.camera.centerLon = camera.centerLon;
        this.camera.centerLat = camera.centerLat;
        this.camera.zoom = camera.zoom;
        this.width = width;
        this.height = height;
        this.renderMode = renderMode;
        this.epoch = epoch;
        this.overlay = overlay;
    }

    /**
     * Whether the stored camera has exactly the given centre and zoom.
     */
    public boolean matchesCoords(MapCamera camera) {
        // Exact equality, so any change in centre or zoom, however small, makes this false.
        return this.camera.centerLon == camera.centerLon
                && this.camera.centerLat == camera.centerLat
                && this.camera.zoom == camera.zoom;
    }
}
