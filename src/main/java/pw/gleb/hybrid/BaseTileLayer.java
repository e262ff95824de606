/*
 * Tile layer that starts its own worker threads in its constructor. On each update it keeps the
 * shared tile group's scale in step with getScale(), and h() empties its request queue. The worker
 * count comes from i(), so a subclass that overrides i() changes how many C.b_2 workers start.
 */
package pw.gleb.hybrid;

public class BaseTileLayer extends B.j {
    public final C.a_2 requestQueue = new C.a_2(20);

    public final TileManager owner;

    public double lastScale;

    public BaseTileLayer(TileManager tileManager, G.f_2 mapView, P.f_2 source, int cacheLimit) {
        super(mapView, new app.tile.TileGroup(mapView, cacheLimit), new B.v_2());
        this.owner = tileManager;
        float fraction = source.a;
        B.s_2 group = this.c;
        group.c = source.b;
        group.d = source.c;
        this.e = source;
        // b is still the superclass's B.t_2 here; the end of this constructor replaces it with a
        // TileLayer.
        B.t_2 layer = (B.t_2) this.b;
        synchronized (layer) {
            // The source fraction is clamped to the range 0 to 1 and stored under the layer's
            // lock.
            layer.f = Z.f_2.d(fraction, 0.0f, 1.0f);
        }
        int workerCount = i();
        this.d = new B.k_2[workerCount];
        for (int index = 0; index < workerCount; index++) {
            this.d[index] = new C.b_2(this, this.e);
            this.d[index].start();
        }
        mapView.a();
        app.tile.TileLayer layer2 = new app.tile.TileLayer();
        layer2.setGroup(this.c);
        this.b = layer2;
    }

    @Override
    public final void c(Z.b_2 event, y.c_2 position) {
        // When y.g_2.e is 256 the scale equals getScale(); when it is 512 the scale is twice that.
        // Any change updates the group and the TileLayer and turns the event into G.f_2.i.
        double scale0 = (y.g_2.e / 256.0d) * getScale();
        if (scale0 != this.lastScale) {
            this.lastScale = scale0;
            this.c.tileScale = scale0;
            app.tile.TileLayer layer = (app.tile.TileLayer) this.b;
            layer.scale = scale0;
            event = G.f_2.i;
        }
        // An G.f_2.o event is also passed on as G.f_2.i, so the parent never sees o.
        if (event == G.f_2.o) {
            event = G.f_2.i;
        }
        super.c(event, position);
    }

    @Override
    public final H.h_2 g() {
        return null;
    }

    @Override
    public final void h() {
        super.h();
        C.a_2 requestQueue2 = this.requestQueue;
        synchronized (requestQueue2) {
            // Each pass hands the current head to c() and then moves c to the next link, and the
            // method returns once no head is left.
            while (true) {
                W.b_2 head = requestQueue2.c;
                if (head == null) {
                    return;
                }
                requestQueue2.c(head);
                requestQueue2.c = requestQueue2.c.a;
            }
        }
    }

    public double getScale() {
        return this.owner.density;
    }
}
