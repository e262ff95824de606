// Stand-in for the map engine (modified VTM): a polygon bucket (VTM PolygonBucket).
package app.content;

public final class TileData {
    public app.style.Palette palette;
    public float[] points;
    public int[] index;

    public void setValues(float[] points, int[] index) {
        this.points = points;
        this.index = index;
    }
}
