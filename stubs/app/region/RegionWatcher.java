// Stand-in for the map engine (modified VTM): the scan box (VTM ScanBox) under the name RegionWatcher.
package app.region;

public abstract class RegionWatcher extends grid.TileCallback {
    public abstract void onRegionChanged(int y, int startX, int endX);

    @Override
    public final void visitRow(int row, int column, int end) {
        onRegionChanged(row, column, end);
    }

    public final void update(double x, double y, double scale, int zoom, float[] box) {
        onTile(x, y, scale, zoom, box);
    }
}
