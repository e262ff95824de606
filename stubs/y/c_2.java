// Stand-in for the map engine (modified VTM): the map position (VTM MapPosition).
package y;

public class c_2 {
    public double x = 0.5, y = 0.5, scale = 1;
    public float rotation, tilt, roll;
    public int zoomLevel;
    /** Short names of x, y, scale, bearing, tilt and roll, filled by copy(). */
    public double a, b, c;
    public float d, e, f;

    /** Brings the short names up to date and returns a copy. */
    public final camera.CameraPosition copy() {
        a = x; b = y; c = scale; d = rotation; e = tilt; f = roll;
        camera.CameraPosition p = new camera.CameraPosition();
        p.x = p.a = x;
        p.y = p.b = y;
        p.scale = p.c = p.z = scale;
        p.rotation = p.d = rotation;
        p.tilt = p.e = tilt;
        p.roll = p.f = roll;
        p.zoomLevel = zoomLevel;
        return p;
    }
}
