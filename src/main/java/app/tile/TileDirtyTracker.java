/*
 * Sets dirty when a changed span of a row covers the watched tile.
 */
package app.tile;

import app.geo.PointerSample;
import app.region.RegionWatcher;

public final class TileDirtyTracker extends RegionWatcher {
    public boolean dirty;
    public final Tile tileCoord;

    public TileDirtyTracker(Tile tileCoord) {
        this.tileCoord = tileCoord;
    }

    @Override
    public final void onRegionChanged(int y, int startX, int endX) {
        PointerSample tileCoord = this.tileCoord;
        // x wraps around the world width at the current zoom
        if (y == tileCoord.y && Math.floorMod(tileCoord.x - startX, 1 << zoom) < endX - startX) {
            this.dirty = true;
        }
    }
}
