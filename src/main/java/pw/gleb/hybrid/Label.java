package pw.gleb.hybrid;

/** One settlement label, placed in normalized world coordinates (0..1 on both axes). */
public final class Label {
    public final String name;
    /** Lower sorts first. */
    public final int order;
    public final int minZoom;
    public final double normX;
    public final double normY;
    /** Degrees, from normY. */
    public final double latitude;

    public Label(String name, int order, int minZoom, double normX, double normY) {
        this.name = name;
        this.order = order;
        this.minZoom = minZoom;
        this.normX = normX;
        this.normY = normY;
        this.latitude = MapCamera.tileYToLatitude(normY);
    }
}
