// Stand-in for the map engine (modified VTM): the scan box (VTM ScanBox): visits the tile rows a screen box covers.
package grid;

public abstract class TileCallback {
    public int zoom;

    public abstract void visitRow(int row, int column, int end);

    /**
     * x, y: centre in map units; scale: map scale; box: 8 pixel offsets of the corners from the
     * centre. Each row of tiles the box touches is visited once with its column range.
     */
    public final void onTile(double cx, double cy, double scale, int zoom, float[] box) {
        this.zoom = zoom;
        int n = 1 << zoom;
        double unit = n / (scale * pointer.PointerSample.tileSize);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            minX = Math.min(minX, cx * n + box[i] * unit);
            maxX = Math.max(maxX, cx * n + box[i] * unit);
            minY = Math.min(minY, cy * n + box[i + 1] * unit);
            maxY = Math.max(maxY, cy * n + box[i + 1] * unit);
        }
        int x1 = (int) Math.floor(minX), x2 = (int) Math.ceil(maxX);
        if (x2 == x1) x2++;
        for (int row = Math.max(0, (int) Math.floor(minY)); row < Math.min(n, Math.ceil(maxY)); row++) {
            visitRow(row, x1, x2);
        }
    }
}
