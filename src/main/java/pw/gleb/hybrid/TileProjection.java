/*
 * Precomputes values for one view: the centre in normalized world coordinates from 0 to 1, the
 * half viewport sizes, the latitude's sine and cosine, and a scale. distanceSquared then ranks
 * packed tile keys by how near their middle is to that centre.
 */
package pw.gleb.hybrid;

/**
 * Projection values for a view centre, zoom and viewport size.
 */
public final class TileProjection {
    public final int width;
    public final int height;
    public final double normX;
    public final double normY;
    public final double halfWidth;
    public final double halfHeight;
    public final double radLat;
    public final double sinLat;
    public final double cosLat;
    public final double scale;

    public TileProjection(double centerLon, double centerLat, double zoom,
                   int width, int height) {
        this.width = width;
        this.height = height;
        halfWidth = width * 0.5;
        halfHeight = height * 0.5;
        normX = (MapCamera.wrapLongitude(centerLon) + 180.0) / 360.0;
        normY = MapCamera.latitudeToY(centerLat);
        radLat = Math.toRadians(centerLat);
        sinLat = Math.sin(radLat);
        cosLat = Math.cos(radLat);
        // The world width in pixels at this zoom with 256-pixel tiles, e.g. 1024 at zoom 2.
        double pixels = 256.0 * Math.pow(2.0, zoom);
        scale = 2.0 * Math.PI * cosLat * height
                / (2.0 * MapCamera.PITCH_TAN * pixels);
    }

    /** Squared distance from the centre to a packed tile's middle, x wrapped around the world. */
    public double distanceSquared(long tileKey, int tiles) {
        // Key layout: x is in bits 16 to 31 and y in the low 16 bits; higher bits are ignored.
        int x = (int) (tileKey >>> 16) & 0xFFFF;
        int y = (int) tileKey & 0xFFFF;
        double dx = (x + 0.5) / tiles - normX;
        // IEEEremainder folds dx into -0.5..0.5, e.g. 0.9 becomes -0.1, so a tile across the
        // antimeridian counts as near.
        dx = Math.IEEEremainder(dx, 1.0);
        double dy = (y + 0.5) / tiles - normY;
        return dx * dx + dy * dy;
    }
}
