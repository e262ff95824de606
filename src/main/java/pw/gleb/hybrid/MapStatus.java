/*
 * An immutable snapshot of what the globe has presented: the view it describes, counts of
 * presented, pending and failed tiles, three zoom-like integers, two readiness flags, a presented
 * version and the imagery label. Every field is final and assigned only in the constructor, so an
 * instance never changes.
 */
package pw.gleb.hybrid;

/** What the globe has presented, published by GlobeTiles. */
public final class MapStatus {
    public final TileRequest view;
    public final int presentedTiles;
    public final int zoom;
    public final int pendingCount;
    public final int failedTiles;
    public final boolean rootReady;
    public final boolean ready;
    public final int displayZoom;
    public final int presentedVersion;
    public final int tileLevel;
    /** "esri" once imagery is presented, else "". */
    public final String label;

    /**
     * Arguments are stored in declaration order; zoom, displayZoom and tileLevel are all ints, so
     * swapped arguments still compile.
     */
    public MapStatus(TileRequest view, int presentedTiles, int zoom, int pendingCount, int failedTiles,
            boolean rootReady, boolean ready, int displayZoom, int presentedVersion, int tileLevel, String label) {
        this.view = view;
        this.presentedTiles = presentedTiles;
        this.zoom = zoom;
        this.pendingCount = pendingCount;
        this.failedTiles = failedTiles;
        this.rootReady = rootReady;
        this.ready = ready;
        this.displayZoom = displayZoom;
        this.presentedVersion = presentedVersion;
        this.tileLevel = tileLevel;
        this.label = label;
    }
}
