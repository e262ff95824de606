package pw.gleb.hybrid;

import app.tile.TileDecoder;

/** One label request of SatelliteOverlay: the view, the surface slot and the reserved screen boxes. */
public final class RenderRequest {
    /** View centre longitude and latitude, in degrees. */
    public final double centerX;
    public final double centerY;
    public final double zoom;
    public final int width;
    public final int height;
    public final TileDecoder decoder;
    /** Reserved screen boxes as left, top, right, bottom. */
    public final int[] boxes;
    public final int generation;
    /** uptimeMillis when the view was set. */
    public final long time;
    /** Which request SatelliteOverlay.selectedIndex shows once its labels are drawn. */
    public final int index;

    public RenderRequest(double centerX, double centerY, double zoom, int width, int height, TileDecoder decoder,
            int[] boxes, int generation, long time) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        this.decoder = decoder;
        this.boxes = boxes;
        this.generation = generation;
        this.time = time;
        this.index = generation;
    }
}
