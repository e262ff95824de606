package support;

import pw.gleb.hybrid.TileKey;
import pw.gleb.hybrid.TileLayerSetup;

/** The outcome of a drawn frame: the setup shown, its tile key when the view matched, and whether it resolved. */
public final class FrameResult {
    public final TileLayerSetup setup;
    public final TileKey tileKey;
    public final boolean resolved;

    public FrameResult(TileLayerSetup setup, TileKey tileKey, boolean resolved) {
        this.setup = setup;
        this.tileKey = tileKey;
        this.resolved = resolved;
    }
}
