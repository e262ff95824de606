/*
 * Builds road polylines from one tile. addVertex appends raw x/y pairs to a growing pending
 * buffer. flushFragment turns that buffer into a RoadFragment in normalized world coordinates and
 * starts a new line. Both methods throw IOException once the fragment or vertex caps are reached.
 */
package pw.gleb.hybrid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class RoadBuilder {
    private static final int MAX_VERTEX_COUNT = 256 * 1024;

    public final ArrayList fragments = new ArrayList();
    public final int originX, originY, scale;
    public double[] pendingCoords = new double[32];
    public int pendingCoordCount, vertexCount;

    public RoadBuilder(int originX, int originY, int scale) {
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
    }

    /** Emits the pending line in normalized world coordinates if it has at least two vertices. */
    public final void flushFragment(int extent, int roadClass, int minZoom) throws IOException {
        // Four coordinates make two vertices; a shorter line is dropped, but the buffer is still
        // cleared below.
        if (pendingCoordCount >= 4) {
            if (fragments.size() == 32768)
                throw new IOException("Too many OpenMapTiles road fragments");
            double[] coords = Arrays.copyOf(pendingCoords, pendingCoordCount);
            for (int j = 0; j < pendingCoordCount; j += 2) {
                // Tile-local x in 0..extent becomes a fraction of the tile, is added to the tile
                // index, then divided by the tiles per side; origin 3, extent 4096, x 2048 and
                // scale 8 give 3.5 / 8 = 0.4375.
                coords[j] = (originX + coords[j] / (double) extent) / (double) scale;
                coords[j + 1] = (originY + coords[j + 1] / (double) extent) / (double) scale;
            }
            fragments.add(new RoadFragment(coords, roadClass, minZoom));
            vertexCount += pendingCoordCount / 2;
        }
        pendingCoordCount = 0;
    }

    public final void addVertex(double x, double y) throws IOException {
        // The count covers flushed vertices plus those still pending, so the cap includes the line
        // being built.
        if (vertexCount + pendingCoordCount / 2 == MAX_VERTEX_COUNT)
            throw new IOException("Too many OpenMapTiles road vertices");
        if (pendingCoordCount == pendingCoords.length)
            pendingCoords = Arrays.copyOf(pendingCoords, pendingCoordCount * 2);
        pendingCoords[pendingCoordCount++] = x;
        pendingCoords[pendingCoordCount++] = y;
    }
}
