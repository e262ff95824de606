package pw.gleb.hybrid;

/** One road polyline in normalized world coordinates, with its two attributes. */
public final class RoadFragment {
    /**
     * Interleaved x, y pairs, already divided through by the tile scale in RoadBuilder.
     */
    public final double[] coords;
    public final int roadType, roadRank;

    public RoadFragment(double[] coords, int roadType, int roadRank) {
        this.coords = coords;
        this.roadType = roadType;
        this.roadRank = roadRank;
    }
}
