// Stand-in for the map engine (modified VTM): the tile loader thread (VTM TileLoader), also the data sink of the tile source.
package tiling;

import android.graphics.Bitmap;

import app.geo.GeometryShape;
import app.output.OutputTarget;
import app.tile.Tile;

public abstract class TileLock extends Thread implements app.pipeline.TileSink {
    public final tile.TileJob layer;
    /** Active: only an active loader takes jobs. */
    public volatile boolean i = true;
    public volatile boolean cancelled;
    private Tile current;
    private Bitmap bitmap;
    private int shapes;

    protected TileLock(tile.TileJob layer) {
        this.layer = layer;
        setDaemon(true);
        setName("TileLoader");
    }

    /** The data source, or null while none is set. */
    protected abstract P.b_2 source();

    @Override
    public void run() {
        while (!cancelled) {
            Tile next;
            synchronized (this) {
                next = i && source() != null ? layer.c.ring.poll() : null;
                if (next == null) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        // cancelled is checked by the loop
                    }
                    continue;
                }
            }
            if (!layer.c.wanted(next)) {
                next.setState((byte) 1);
                continue;
            }
            current = next;
            bitmap = null;
            shapes = 0;
            try {
                source().j(next, (B.k_2) this);
            } catch (RuntimeException e) {
                h(2);
            }
            if (current != null) h(2);
        }
    }

    /** Completed: 1 success, anything else failed. The tile's listeners hear of it. */
    public final void h(int status) {
        Tile tile = current;
        if (tile == null) return;
        current = null;
        boolean ok = status == 1;
        if (ok) {
            data.TileData result = new data.TileData();
            result.payload = bitmap != null ? bitmap : Integer.valueOf(shapes);
            tile.setData(result);
            tile.setState((byte) 4);
        } else {
            tile.setState((byte) 1);
        }
        completed(tile, ok);
        layer.c.fire(ok ? B.s_2.E : B.s_2.G, tile);
        layer.c.g.a();
    }

    protected void completed(Tile tile, boolean ok) {
    }

    @Override
    public final void setSize(int status) {
        h(status);
    }

    /** Delivers the tile image. */
    public final void e(s.a_2 image) {
        bitmap = image.a;
    }

    @Override
    public final void writeTo(OutputTarget output) {
        e((s.a_2) output);
    }

    @Override
    public void processGeometry(GeometryShape shape) {
        shapes++;
    }

    protected final Tile tile() {
        return current;
    }

    public final void release() {
        cancelled = true;
        interrupt();
    }
}
