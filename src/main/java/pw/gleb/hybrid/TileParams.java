/*
 * Snapshot of one render slot's parameters, taken from a camera and a viewport. matches compares
 * it with a TileRequest field by field, using exact double equality on the centre and zoom, and
 * ignores groupId, flat and maxZoom. toRenderArray packs the slot into twelve floats.
 */
package pw.gleb.hybrid;

public final class TileParams {
    public final int groupId;
    public final int epoch;
    public final int renderMode;
    public final int width;
    public final int height;
    /** ceil of the camera zoom, clamped to 0..19. */
    public final int maxZoom;
    /** Camera centre, degrees. */
    public final double lon;
    public final double lat;
    /** Camera zoom. */
    public final double zoom;
    public final boolean flat;

    public TileParams(int source, int epoch, int renderMode, int width, int height,
               MapCamera camera, boolean flat) {
        this.groupId = source;
        this.epoch = epoch;
        this.renderMode = renderMode;
        this.width = width;
        this.height = height;
        // Rounds up, e.g. camera zoom 12.3 gives maxZoom 13.
        maxZoom = (int) MapCamera.clamp(Math.ceil(camera.zoom), 0, 19);
        lon = camera.centerLon;
        lat = camera.centerLat;
        zoom = camera.zoom;
        this.flat = flat;
    }

    public boolean matches(TileRequest req) {
        return req != null
                && epoch == req.epoch
                && renderMode == req.renderMode
                && width == req.width
                && height == req.height
                && lon == req.camera.centerLon
                && lat == req.camera.centerLat
                && zoom == req.camera.zoom;
    }

    /**
     * Packs this slot into a float array: centre in radians, scale, ratios, flags,
     * and the integer world tile origin with its fractional offset.
     */
    public float[] toRenderArray() {
        // 524288 is 2^19, the tile count per side at level 19: e.g. longitude 0 gives worldX
        // 262144.0, the middle column of the world.
        double worldX = (MapCamera.wrapLongitude(lon) + 180.0) / 360.0 * 524288;
        double worldY = MapCamera.latitudeToY(lat) * 524288;
        // Keeps the row strictly below 524288, so the integer row stays within 0..524287; nextDown
        // is the largest double below 524288.
        worldY = MapCamera.clamp(worldY, 0.0, Math.nextDown(524288.0));
        // Splits the position into an integer tile and a fraction, because a single float has a
        // 24-bit mantissa and would round a sub-tile offset added to values near 2^19.
        int tileWorldX = (int) worldX;
        int tileWorldY = (int) worldY;
        // A temporary camera carrying only latitude and zoom, used for getPixelScale.
        MapCamera camera = new MapCamera();
        camera.centerLat = lat;
        camera.zoom = zoom;
        return new float[]{
                (float) Math.toRadians(lon),
                (float) Math.toRadians(lat),
                (float) camera.getPixelScale(height),
                (float) width / height,
                maxZoom,
                renderMode,
                flat ? 1.f : 0.f,
                0,
                tileWorldX,
                tileWorldY,
                (float) (worldX - tileWorldX),
                (float) (worldY - tileWorldY)
        };
    }
}
