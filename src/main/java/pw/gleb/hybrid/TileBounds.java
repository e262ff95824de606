/*
 * Collects coordinate arrays of one geometry type with their bounding box; the infinite starting
 * bounds let the first point set all four.
 */
package pw.gleb.hybrid;

import java.util.ArrayList;

public final class TileBounds {
    public final ArrayList<double[]> items = new ArrayList<>();
    public final int geometryType;
    public double minX = Double.POSITIVE_INFINITY;
    public double minY = Double.POSITIVE_INFINITY;
    public double maxX = Double.NEGATIVE_INFINITY;
    public double maxY = Double.NEGATIVE_INFINITY;

    public TileBounds(int geometryType) {
        this.geometryType = geometryType;
    }
}
