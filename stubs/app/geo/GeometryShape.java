// Stand-in for the map engine (modified VTM): a map element's geometry (VTM GeometryBuffer/MapElement). Types: 2 point, 3 line, 4 polygon.
package app.geo;

import java.util.Arrays;

import app.util.GrowableArray;

public class GeometryShape {
    public int type, length, priority;
    public float[] points;
    public final GrowableArray tags;

    public GeometryShape() {
        this(64);
    }

    public GeometryShape(int capacity) {
        points = new float[Math.max(4, capacity)];
        tags = newTags();
    }

    protected GrowableArray newTags() {
        return new GrowableArray();
    }

    /** Clears the geometry; the tags stay. */
    public void reset() {
        type = 0;
        length = 0;
        priority = 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void startLine() {
        type = 3;
    }

    public void addPoint(float x, float y) {
        if (length + 2 > points.length) points = Arrays.copyOf(points, points.length * 2);
        points[length++] = x;
        points[length++] = y;
    }
}
