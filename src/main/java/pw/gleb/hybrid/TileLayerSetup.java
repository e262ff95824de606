/*
 * Builds one map tile layer for a named source and keeps its workers and HD state in step with the
 * owner's render mode. The name decides the setup: "openmaptiles" gets a cached style program, a
 * background-quad renderer and a StyledLayer, while any other name gets a TileSourceProvider and a
 * ScaledTileLayer, which scales by screen density when the name is "osm". applyRenderState() runs
 * at the end of the constructor; it sets how many workers run and adds or removes the tile group's
 * TileSet.
 */
package pw.gleb.hybrid;

public final class TileLayerSetup {
    public final TileProvider ancestorTiles;
    public final TileManager owner;
    public final HybridLayer tileLayer;
    public final String sourceName;
    public final VectorStyle sourceType;

    public TileLayerSetup(TileManager owner, String sourceName, VectorStyle sourceType) {
        this.owner = owner;
        this.sourceType = sourceType;
        this.sourceName = sourceName;
        // Only the "google" source gets a TileProvider for ancestor tiles; for every other name
        // the value is null and is passed on as null.
        this.ancestorTiles = "google".equals(sourceName) ? new TileProvider() : null;
        L.b_2 style = null;
        boolean usesOpenMapTiles = "openmaptiles".equals(sourceName);
        if (usesOpenMapTiles) {
            // Style programs are cached per VectorStyle ordinal in the owner's programs array, so
            // later setups with the same style reuse one program. STANDARD uses the built-in
            // OPENMAPTILES program, and other styles load from their themePath in the assets.
            L.b_2 existing = owner.programs[sourceType.ordinal()];
            if (existing == null) {
                if (sourceType == VectorStyle.STANDARD) {
                    existing = Z.f_2.n(M.a_2.OPENMAPTILES);
                } else {
                    existing = Z.f_2.n(new v.a_2(owner.activity.getAssets(), "", sourceType.themePath));
                }
                owner.programs[sourceType.ordinal()] = (style.RenderProgram) existing;
            }
            style = existing;
        }
        String sourceName2 = sourceName;
        P.f_2 source;
        if (usesOpenMapTiles) {
            O.a_2 quadBuilder = new O.a_2();
            quadBuilder.b();
            quadBuilder.d = ((L.f_2) style).b;
            O.b_2 quadStyle = new O.b_2(quadBuilder);
            float bgSize = y.g_2.e;
            // A quad that covers the tile from 0 to y.g_2.e on both axes, given as four x,y pairs.
            final float[] points = {0.0f, 0.0f, bgSize, 0.0f, bgSize, bgSize, 0.0f, bgSize};
            final int[] index = {8, -1};
            source = new RendererFactory(owner, quadStyle, points, index);
        } else {
            source = new TileSourceProvider(owner, ancestorTiles, sourceName2);
        }
        HybridLayer hybridLayer;
        if (usesOpenMapTiles) {
            B.s_2 groupOpenMap = new app.tile.TileGroup(owner.mapView.state, owner.computeCacheLimit(sourceName2));
            StyledLayer styledLayer = new StyledLayer(owner.mapView.state, groupOpenMap, source, style);
            hybridLayer = new HybridLayer(owner, styledLayer, styledLayer.d, false);
        } else {
            BaseTileLayer baseTileLayer = new ScaledTileLayer(owner, owner.mapView.state, source, owner.computeCacheLimit(sourceName2), "osm".equals(sourceName2));
            hybridLayer = new HybridLayer(owner, baseTileLayer, baseTileLayer.d, false);
        }
        this.tileLayer = hybridLayer;
        applyRenderState();
    }

    public final void applyRenderState() {
        // Render mode 1 counts as HD.
        boolean hdEnabled = (this.owner.renderMode == 1);
        boolean usesOpenMapTiles = "openmaptiles".equals(this.sourceName);
        int targetPermits;
        // Without HD the target is 4 for "openmaptiles" and TileManager.coreThreadCount for other
        // sources, whatever the number of sublayers.
        if (hdEnabled) {
            targetPermits = this.tileLayer.sublayers.length;
        } else if (usesOpenMapTiles) {
            targetPermits = 4;
        } else {
            targetPermits = TileManager.coreThreadCount;
        }
        // On the first HD call, while workerLimit is still 0, at most 4 workers start, and
        // TileLoadListener then adds one per finished tile. Example: 8 sublayers give 4 active
        // workers with a cap of 8.
        tileLayer.activeWorkers = hdEnabled && tileLayer.workerLimit == 0 ? Math.min(4, targetPermits) : targetPermits;
        tileLayer.workerLimit = targetPermits;
        // Walks all workers in order: indexes below activeWorkers become active and the others
        // become inactive.
        int i = 0;
        while (true) {
            int index = i;
            HybridLayer layer = this.tileLayer;
            B.k_2[] workers = layer.sublayers;
            if (index >= workers.length) {
                break;
            }
            B.k_2 worker = workers[index];
            boolean active = index < layer.activeWorkers;
            // Wake a worker only when it becomes active.
            synchronized (worker) {
                if (worker.i != active) {
                    worker.i = active;
                    if (active) {
                        worker.notify();
                    }
                }
            }
            i = index + 1;
        }
        // The HD switch happens under the group's o lock, and g.d() is called only after that lock
        // is released.
        B.s_2 tileGroup = this.tileLayer.source.c;
        synchronized (tileGroup.o) {
            boolean hdActive = tileGroup.tileSet != null;
            // Returns early when the HD state already matches, so revision counts only real changes and
            // g.d() is not called.
            if (hdEnabled == hdActive) {
                return;
            }
            if (hdEnabled) {
                // Turning HD on installs a new TileSet built on a B.l_2 of the group.
                tileGroup.tileSet = new app.tile.TileSet(new B.l_2(tileGroup));
            } else {
                // t.b() runs before tileSet is cleared, while the lock is still held.
                tileGroup.t.b();
                tileGroup.tileSet = null;
            }
            tileGroup.revision++;
        }
        tileGroup.g.d();
    }
}
