package pw.gleb.hybrid;

/** One road polyline in normalized world coordinates, with its two attributes. */
public final class RoadFragment {
    /**
     * Interleaved x, y pairs, already divided through by the tile scale in RoadBuilder.
     */
    public final double[] coords;
    public final int roadClass, minZoom;

    public RoadFragment(double[] coords, int roadClass, int minZoom) {
        this.coords = coords;
        this.roadClass = roadClass;
        this.minZoom = minZoom;
    }
}
