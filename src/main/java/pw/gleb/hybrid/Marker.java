package pw.gleb.hybrid;

import java.util.Objects;

public final class Marker {
    /**
     * Coordinates and sizes are kept exactly as given; only the edge flags and colour are masked.
     */
    public final float width, height, x, y, cornerRadius, startX; public final int edgeFlags, color; public final FadeCurve transition;
    public Marker(float x, float y, float width, float height, float cornerRadius, int edgeFlags, int color, float startX, FadeCurve transition) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.cornerRadius = cornerRadius;
        // Флаги краёв и цвет хранятся в младших 4 битах.
        this.edgeFlags = edgeFlags & 15; this.color = color & 15; this.startX = startX; this.transition = transition;
    }
    /**
     * Floats compare with ==, so NaN fields make a marker unequal to itself. transition compares by
     * identity.
     */
    @Override public boolean equals(Object value) { if (!(value instanceof Marker other)) return false;
        return x == other.x && y == other.y && width == other.width && height == other.height && cornerRadius == other.cornerRadius && edgeFlags == other.edgeFlags &&
                color == other.color && startX == other.startX && transition == other.transition; }
    @Override public int hashCode() {
        return Objects.hash(x, y, width, height, cornerRadius, edgeFlags, color, startX, transition);
    }
}
