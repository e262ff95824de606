// Stand-in for the map engine (modified VTM): a zoom limiter (VTM ZoomLimiter).
package B;

public final class x {
    public final int a, b, d;
    public final s_2 c;

    public x(s_2 manager, int minZoom, int maxZoom, int zoomLimit) {
        this.c = manager;
        this.a = minZoom;
        this.b = maxZoom;
        this.d = zoomLimit;
    }

    public void a() {
        c.f.add(d);
    }
}
