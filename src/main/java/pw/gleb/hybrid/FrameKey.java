package pw.gleb.hybrid;

/** Immutable map state held in TileManager.stateRef; every change builds a new one. */
public final class FrameKey {
    /** The wanted setup. */
    public final TileLayerSetup setup;
    /** The setup on screen until the wanted one is promoted. */
    public final TileLayerSetup fallback;
    /** Set while a promotion is not yet confirmed. */
    public final TileLayerSetup marker;
    public final TileKey tileKey;
    /** The KML overlay layer. */
    public final HybridLayer overlayLayer;

    public FrameKey(TileLayerSetup setup, TileLayerSetup fallback, TileLayerSetup marker, TileKey tileKey,
            HybridLayer overlayLayer) {
        this.setup = setup;
        this.fallback = fallback;
        this.marker = marker;
        this.tileKey = tileKey;
        this.overlayLayer = overlayLayer;
    }
}
