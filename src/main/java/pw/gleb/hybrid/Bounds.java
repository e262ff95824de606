/*
 * Holds a rectangle's minimum and maximum X and Y coordinates as public mutable fields.
 */
package pw.gleb.hybrid;

// Axis-aligned bounds.
public final class Bounds
{
    public double minX, maxX, minY, maxY;
}
