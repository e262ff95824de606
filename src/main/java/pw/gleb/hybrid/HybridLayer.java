/*
 * Ties a tile source and its sublayers to an optional bottom renderer and building top renderer,
 * and draws them each frame. The constructor creates the bottom renderer and registers it with the
 * source only for a StyledLayer that is not a SecondaryTileLayer, or for any StyledLayer when
 * baseOnly is set. The top renderer and matrix are added only when baseOnly is false. A
 * TileLoadListener is always registered on the source. draw starts each renderer once before its
 * first frame, then draws the top before the bottom.
 */
package pw.gleb.hybrid;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class HybridLayer {
    public final B.j source;
    public final B.k_2[] sublayers;
    public final HashMap cache;
    public final TileManager owner;
    public final app.tile.TileLayer data;
    public final BuildingLayer topRender;
    public final F.c_2 bottomRender;
    public boolean topStarted;
    public boolean bottomStarted;
    public final float[] matrix;
    public int activeWorkers;
    public int workerLimit;
    public boolean running;
    public boolean dirty;
    public volatile boolean baseDirty;

    public HybridLayer(TileManager owner, B.j source, B.k_2[] sublayers, boolean baseOnly) {
        this.owner = owner;
        this.cache = new HashMap();
        this.source = source;
        this.sublayers = sublayers;
        // Assumes source.b is an app.tile.TileLayer; any other type fails the cast.
        this.data = (app.tile.TileLayer) source.b;
        boolean styled = source instanceof StyledLayer;
        float[] matrix = null;
        BuildingLayer top = null;
        if (styled && (!(source instanceof SecondaryTileLayer) || baseOnly)) {
            StyledLayer layer = (StyledLayer) source;
            if (!baseOnly) {
                BuildingLayer building = new BuildingLayer(owner.mapView.a, layer);
                building.pendingByTile = new ConcurrentHashMap();
                top = building;
            }

            this.topRender = top;
            this.bottomRender = new F.c_2(owner.mapView.a, layer);
            layer.c.B_3.e(this.bottomRender);
            // The matrix exists only when a top renderer is built; otherwise it stays null.
            matrix = baseOnly ? null : H.f_2.b(((L.f_2) layer.config).c);
        } else {
            this.bottomRender = null;
            this.topRender = null;
        }

        this.matrix = matrix;
        source.c.B_3.b(new TileLoadListener(this, sublayers));
    }

    public final void draw(H.g_2 viewport) {
        A.a_2 top = this.topRender;
        A.a_2 bottom = this.bottomRender;
        // A top renderer is only ever built together with a bottom one, so a null bottom means
        // nothing is drawn.
        if (bottom != null) {
            H.h_2 bottomRenderer = bottom.b;
            // Each renderer gets one b() call before its first draw.
            if (!this.bottomStarted) {
                bottomRenderer.b();
                this.bottomStarted = true;
            }

            // The top renderer is skipped entirely, including its start call, while renderMode is
            // 4.
            if (top != null && this.owner.renderMode != 4) {
                H.h_2 topRenderer = top.b;
                if (!this.topStarted) {
                    topRenderer.b();
                    this.topStarted = true;
                }

                topRenderer.c(viewport);
                // a runs as an extra pass only when the renderer's a flag is set after c.
                if (topRenderer.a) {
                    topRenderer.a(viewport);
                }
            }

            bottomRenderer.c(viewport);
            if (bottomRenderer.a) {
                bottomRenderer.a(viewport);
            }
        }
    }
}
