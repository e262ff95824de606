package pw.gleb.hybrid;

import java.util.Objects;

public final class Marker {
    /**
     * Coordinates and sizes are kept exactly as given; only alignment is changed.
     */
    public final float width, height, x, y, scale, rotation; public final int alignX, alignY; public final FadeCurve group;
    public Marker(float x, float y, float width, float height, float scale, int alignX, int alignY, float rotation, FadeCurve group) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.scale = scale;
        // Выравнивание хранится в младших 4 битах.
        this.alignX = alignX & 15; this.alignY = alignY & 15; this.rotation = rotation; this.group = group;
    }
    /**
     * Floats compare with ==, so NaN fields make a marker unequal to itself. group compares by
     * identity.
     */
    @Override public boolean equals(Object value) { if (!(value instanceof Marker other)) return false;
        return x == other.x && y == other.y && width == other.width && height == other.height && scale == other.scale && alignX == other.alignX &&
                alignY == other.alignY && rotation == other.rotation && group == other.group; }
    @Override public int hashCode() {
        return Objects.hash(x, y, width, height, scale, alignX, alignY, rotation, group);
    }
}
