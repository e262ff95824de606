/*
 * Chooses lower-zoom fallback tiles to draw where the layer's own tiles are not yet renderable.
 * prepare trims last frame's wrapped copies and resets the per-frame counters; while the source
 * group has a tile set, syncWithSource then copies and sorts that set's tiles. update may add
 * wrapped copies. rebuildSelection then asks resolveState once per frame and, if gaps remain,
 * pairs each gap cell with covering lower-zoom tiles for drawFallbacks. canLoad and syncWithSource
 * share one attempt count and 2.5 ms timer that prepare resets, so prepare must run first each
 * frame.
 */
package app.tile;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;

import data.TileData;
import grid.TileCallback;
import pointer.PointerSample;
import pointer.PointerSampler;
import render.FrameState;
import util.Log2Util;

public final class TileLayer extends BaseTileLayer {
    /**
     * Sorts by ascending zoom; because of this, syncWithSource can stop at the first tile at or
     * above the level.
     */
    public static final Comparator ORDER;
    /**
     * Kinds 0, 1 and 2 in TileUpdater: check every visible cell for resolveState, record gap cells
     * into packedKeys, and add wrapped copies.
     */
    public final TileUpdater applyCallback;
    public final TileUpdater pendingCallback;
    public final TileUpdater dropCallback;
    /**
     * Copy of the source set's tiles; its stamp holds the group revision it was taken at.
     */
    public final TileList tiles;
    /**
     * Parallel to selected: the gap column shifted to the tile's zoom, which may lie outside the
     * world and so carries the wrap offset.
     */
    public int[] selectedIndices;
    public int tileCount;
    /**
     * The attempt count and timer start that bound canLoad and syncWithSource to a 2.5 ms window
     * per frame.
     */
    public int   attempts;
    public long  startNanos;
    public boolean timerStarted;
    public int currentLevel;
    /**
     * Wrapped copies added since the last trimExtra, which are the last entries of the extra
     * range.
     */
    public int extraCount;
    public int gapColumn;
    public int gapRow;
    public int gapZoom;
    public int gapFlags;
    public boolean allRenderable;
    public boolean allDone;
    public boolean loading;
    public boolean dirtyFlag;
    public boolean resolving;
    public boolean resolved;
    public int keyCount;
    public boolean needsRedraw;
    /**
     * Gap cells, with the column in the high 32 bits and the row in the low 32; keyCount entries
     * are valid.
     */
    public long[] packedKeys;
    public Tile[] selected;
    /**
     * Last selection-mode result of collectDrawable, lastTileCount entries long, used to report
     * only changes.
     */
    public Tile[] previousSelection;
    public int lastTileCount;
    public TileGroup source;
    public boolean selectionMode;
    /**
     * Raises canLoad from 3 to 12 calls and syncWithSource from 1 to 4 tiles per frame.
     */
    public volatile boolean highPriority;
    public boolean wantsMore;
    public volatile String stateLabel;
    public volatile double scale;

    /**
     * Arrays start at 16 entries and double when full; currentLevel -1 makes the first
     * syncWithSource mark the tiles dirty.
     */
    public TileLayer() {
        this.stateLabel = "pending";
        this.scale = 1.0;
        this.tiles = new TileList();
        this.currentLevel = -1;
        this.selected = new Tile[16];
        this.selectedIndices = new int[16];
        this.previousSelection = new Tile[0];
        this.packedKeys = new long[16];
        this.applyCallback = new TileUpdater(this, 0);
        this.pendingCallback = new TileUpdater(this, 1);
        this.dropCallback = new TileUpdater(this, 2);
    }

    /**
     * Wrapped copies have a parent and are judged by its data; null, or a tile without flag 8, is
     * never renderable.
     */
    public static boolean isRenderable(final Tile tile) {
        if (tile == null || !tile.hasFlag(8)) {
            return false;
        }
        final Tile parent = tile.parent;
        final TileData data = (parent != null ? parent : tile).data();
        return data != null && data.payload != null;
    }

    @Override
    public final synchronized void update(final FrameState frameState) {
        // Wrapped copies are added only when the frame spans more than two tiles at the viewport
        // scale.
        if (frameState.width > PointerSample.tileSize * 2 * frameState.viewport.scale) {
            this.dispatchTo(frameState, this.dropCallback);
        }
        this.rebuildSelection(frameState);
        super.update(frameState);
    }

    @Override
    public final synchronized void prepare(final FrameState frameState) {
        // Removes the wrapped copies added since the last trim before this frame reads layerTiles,
        // then resets the per-frame counters.
        this.trimExtra();
        this.attempts = 0;
        this.timerStarted = false;
        this.needsRedraw = false;
        this.loading = (this.source.tileSet != null);
        this.resolving = false;
        super.prepare(frameState);
        if (this.loading && this.enabled) {
            this.syncWithSource();
        }
        else {
            // Without a tile set, or when disabled, copied tiles and fallbacks are dropped; an
            // empty list with stamp 0 is not cleared again.
            if (this.tiles.size != 0 || this.tiles.stamp !=  0) {
                this.tiles.clear();
            }
            this.dirtyFlag  = false;
            this.currentLevel = -1;
            Arrays.fill(this.selected, 0, this.tileCount, null);
            this.tileCount = 0;
        }
        for (int i = 0; i < this.layerTiles.size + this.extraTileCount; ++i) {
            final Tile tile = this.layerTiles.items[i];
            if (tile.loaded && tile.hasFlag(4)) {
                this.needsRedraw  = true;
                break;
            }
        }
    }

    @Override
    public final boolean canLoad() {
        if (!this.loading && !this.wantsMore) {
            return true;
        }
        // Otherwise 3 calls are allowed per frame, or 12 with highPriority: the first starts the
        // timer, and later ones pass only within 2.5 ms of it. Example: at low priority a fourth
        // call fails and sets needsRedraw. If syncWithSource already started the timer, even the
        // first call is checked against it.
        final int maxAttempts = this.highPriority ? 12 : 3;
        if (this.attempts < maxAttempts) {
            final long nanoTime = System.nanoTime();
            if (!this.timerStarted) {
                this.timerStarted  = true;
                this.startNanos = nanoTime;
                this.attempts++;
                return true;
            }
            if (nanoTime - this.startNanos < 2500000L) {
               this.attempts++;
                return true;
            }
        }
        this.needsRedraw = true;
        return false;
    }

    @Override
    public final synchronized void clear() {
        this.trimExtra();
        if (this.tiles.size != 0 || this.tiles.stamp !=  0) {
            this.tiles.clear();
        }
        this.dirtyFlag = false;
        this.currentLevel = -1;
        this.resolving  = false;
        Arrays.fill(this.selected, 0, this.tileCount, null);
        this.tileCount = 0;
        super.clear();
        this.extraTileCount = 0;
        this.enabled = false;
    }

    @Override
    public final synchronized Integer collectDrawable(final TileList tileList) {
        // A null list gives null; otherwise the list is emptied and regrown to hold every base
        // tile.
        if (tileList == null) {
            return null;
        }
        tileList.clear();
        if (tileList.items.length < this.layerTiles.size) {
            tileList.items = new Tile[this.layerTiles.size];
        }
        int count = 0;
        boolean changed  = false;
        // Returns the first tile's zoom only when the loaded flag-8 tiles differ from the previous
        // call; an unchanged or empty selection gives null.
        if (this.selectionMode) {
            int i = 0;
            int size = 0;
            while (i < this.layerTiles.size) {
                final Tile tile = this.layerTiles.items[i];
                if (tile.loaded && tile.hasFlag(8)) {
                    if (size >= this.lastTileCount || this.previousSelection[size] != tile) {
                        changed  = true;
                    }
                    tileList.items[size] = tile;
                    ++size;
                }
                ++i;
            }
            count = size;
            tileList.size = count;
            tileList.finish();
            final boolean differs = changed | (count != this.lastTileCount);
            if (differs) {
                if (count > this.previousSelection.length) {
                    this.previousSelection = new Tile[count];
                }
                System.arraycopy(tileList.items, 0, this.previousSelection, 0, count);
                if (count < this.lastTileCount) {
                    Arrays.fill(this.previousSelection, count, this.lastTileCount, null);
                }
                this.lastTileCount = count;
            }
            if (count <= 0 || !differs) {
                return null;
            }
            return Integer.valueOf(tileList.items[0].zoom);
        }
        else {
            // Lists loaded, renderable tiles of this frame's generation and returns the first
            // one's zoom.
            for (int j = 0; j < this.layerTiles.size; ++j) {
                final Tile tile2 = this.layerTiles.items[j];
                if (tile2.loaded && tile2.generation == this.frameGeneration && isRenderable(tile2)) {
                    tileList.items[tileList.size++] = tile2;
                }
            }
            tileList.finish();
            count = tileList.size;
        }
        if (count > 0) {
            return Integer.valueOf(tileList.items[0].zoom);
        }
        return null;
    }

    @Override
    public final void setGroup(final TileGroup group) {
        this.group = group;
        this.source = group;
    }

    @Override
    public final void drawFallbacks(final FrameState frameState) {
        // Skipped when the tile sits at its own column and belongs to this frame's generation. The
        // x passed is the column in world widths: column 5 at zoom 2 gives 1.25, one world to the
        // right of column 1.
        for (int i = 0; i < this.tileCount; ++i) {
            final Tile tile = this.selected[i];
            if (isRenderable(tile)) {
                final int column = this.selectedIndices[i];
                if (column != tile.x || tile.generation != this.frameGeneration) {
                    this.drawTile(tile, frameState, -1, column / (double)(1 << tile.zoom), true);
                }
            }
        }
    }

    @Override
    public final boolean hasFallbacks() {
        return this.tileCount != 0;
    }

    @Override
    public final boolean acceptsLevel(final FrameState frameState, final int level) {
        final double scale = this.scale;
        if (scale == 1.0) {
            return super.acceptsLevel(frameState, level);
        }
        // Accepts when scaled is below 1.5 times the power of two that Log2Util gives for its
        // integer part, or when that exponent is below level. Example: if 6.0 gives exponent 2,
        // then 6/4 is 1.5, so only levels above 2 pass.
        final double scaled = frameState.viewport.scale * scale;
        final int floorLog2 = Log2Util.floorLog2((int)scaled);
        return scaled / (1 << floorLog2) < 1.5 || floorLog2 < level;
    }

    public final boolean resolveState(final FrameState frameState) {
        // Computed once per frame; prepare and clear reset resolving.
        if (this.resolving) {
            return this.resolved;
        }
        this.resolving = true;
        if (!this.enabled || frameState.width <= 0.0f || frameState.height <= 0.0f) {
            this.stateLabel = "pending";
            return this.resolved = false;
        }
        // allRenderable starts true so the walk runs; the walk clears it at the first gap.
        this.allRenderable = true;
        this.allDone = false;
        this.dispatchTo(frameState, this.applyCallback);
        final boolean visited = this.allDone;
        this.resolved  = (visited && this.allRenderable);
        if (this.resolved) {
            this.stateLabel = "complete";
        }
        else if (!visited) {
            this.stateLabel = "pending";
        }
        else {
            // Example: a missing tile at zoom 3, column 5, row 2 gives "3/5/2:-1".
            this.stateLabel = this.gapZoom + "/" + this.gapColumn + "/" + this.gapRow + ":" + this.gapFlags;
        }
        return this.resolved;
    }

    public final void rebuildSelection(final FrameState frameState) {
        Arrays.fill(this.selected, 0, this.tileCount, null);
        this.tileCount = 0;
        // There are no fallbacks without loading or copied tiles, or when every visible cell is
        // renderable.
        if (!this.loading || this.tiles.size == 0 || this.resolveState(frameState)) {
            return;
        }
        this.keyCount = 0;
        this.dispatchTo(frameState, this.pendingCallback);
        final int level = this.layerTiles.items[0].zoom;
        // Picks lower-zoom tiles that cover the missing cells, once per column.
        for (int i = this.tiles.size - 1; i >= 0; --i) {
            final Tile tile = this.tiles.items[i];
            // Only tiles below the level count; walking the zoom-sorted list from its end tries
            // higher zooms first.
            final int shift = level - tile.zoom;
            if (shift > 0 && isRenderable(tile)) {
                final int worldSize = 1 << tile.zoom;
                final int start = this.tileCount;
                for (int j = 0; j < this.keyCount; ++j) {
                    final long key = this.packedKeys[j];
                    // Arithmetic shifts keep negative columns. Example: level 4, tile zoom 2, gap
                    // column 17 row 9 gives column 4 row 2; floorMod(4, 4) is 0, so tile 0/2
                    // covers it one world to the right.
                    final int column = (int)(key >> 32) >> shift;
                    if (((int)key >> shift == tile.y && Math.floorMod(column, worldSize) == tile.x)) {
                        // Searches only this tile's own entries, so a column is added once per
                        // tile.
                        int k = start;
                        while (k < this.tileCount) {
                            if (this.selectedIndices[k] == column) {
                                break;
                            }
                            ++k;
                        }
                        if (k < this.tileCount) {
                            continue;
                        }
                        if (this.tileCount == this.selected.length) {
                            this.selected = Arrays.copyOf(this.selected, this.tileCount * 2);
                            this.selectedIndices = Arrays.copyOf(this.selectedIndices, this.tileCount * 2);
                        }
                        this.selected[this.tileCount] = tile;
                        this.selectedIndices[this.tileCount++] = column;
                    }
                }
            }
        }
    }

    public final void trimExtra() {
        if (this.extraCount == 0) {
            return;
        }
        // Example: size 10, extraTileCount 3 and extraCount 2 clear indices 11 and 12 and leave
        // extraTileCount 1.
        Arrays.fill(this.layerTiles.items, this.layerTiles.size + this.extraTileCount - this.extraCount, this.layerTiles.size + this.extraTileCount, null);
        this.extraTileCount -= this.extraCount;
        this.extraCount = 0;
    }

    public final void dispatchTo(final FrameState frameState, final TileCallback tileCallback) {
        final PointerSampler viewport = frameState.viewport;
        // Passes the viewport, the zoom of the first layer tile and the frame region; layerTiles
        // must not be empty.
        tileCallback.onTile(viewport.x, viewport.y, viewport.scale, this.layerTiles.items[0].zoom, frameState.region);
    }

    public final Tile findTile(final int column, final int row) {
        final TileList tiles = this.layerTiles;
        // Columns inside the world come from the base list and must be loaded; other columns are
        // searched linearly among the wrapped copies after the base size.
        if (column >= 0 && column < 1 << tiles.items[0].zoom) {
            final Tile lookup = tiles.lookup(column, row);
            if (lookup != null && lookup.loaded) {
                return lookup;
            }
        }
        else {
            for (int i = tiles.size; i < tiles.size + this.extraTileCount; ++i) {
                final Tile tile = tiles.items[i];
                if (tile.x == column && tile.y == row) {
                    return tile;
                }
            }
        }
        return null;
    }

    // Pulls the shared tile set's tiles under its lock, then marks a few ready tiles per frame.
    public final void syncWithSource() {
        final int level = this.layerTiles.items[0].zoom;
        final TileGroup group = this.source;
        final TileList tiles = this.tiles;
        boolean changed = false;
        synchronized (group.lock) {
            if (tiles != null) {
                if (group.tileSet != null) {
                    final TileSet tileSet = group.tileSet;
                    final IdentityHashMap seenTiles = tileSet.seenTiles;
                    final boolean ready;
                    // A complete set is not scanned; otherwise unseen current tiles with flag 8
                    // and a payload are marked seen, and a set that just became ready bumps the
                    // group revision.
                    if (tileSet.complete) {
                        ready = false;
                    }
                    else {
                        for (int i = 0; i < tileSet.currentCount; ++i) {
                            final Tile tile = tileSet.current[i];
                            if (!seenTiles.containsKey(tile)) {
                                final TileData data;
                                if (tile.hasFlag(8) && (data = tile.data()) != null && data.payload != null) {
                                    seenTiles.put(tile, Boolean.TRUE);
                                }
                            }
                        }
                        ready = tileSet.checkAllReady();
                    }
                    if (ready) {
                        group.revision++;
                    }
                }
                // A newer revision refills the list: current and previous tiles passing the flag
                // mask are gathered without duplicates in pending, added here, and pending is
                // emptied for reuse.
                if (tiles.stamp != group.revision) {
                    if (group.tileSet == null) {
                        tiles.clear();
                    }
                    else {
                        final TileSet set = group.tileSet;
                        set.collectTiles(set.current, set.currentCount);
                        set.collectTiles(set.previous, set.previousCount);
                        final TileList pending = set.pending;
                        tiles.addAll(pending);
                        Arrays.fill(pending.items, 0, pending.size, null);
                        pending.size = 0;
                    }
                    tiles.stamp = group.revision;
                    changed = true;
                }
            }
        }
        if (changed) {
            Arrays.sort(this.tiles.items, 0, this.tiles.size, TileLayer.ORDER);
            this.dirtyFlag = true;
        }
        if (this.currentLevel != level) {
            this.currentLevel = level;
            this.dirtyFlag = true;
        }
        if (!this.dirtyFlag) {
            return;
        }
        // Handles one flag-4 tile below the level per call, or 4 with highPriority. Out of budget
        // or past the shared 2.5 ms window, it sets needsRedraw and returns with dirtyFlag still
        // set, so the next prepare resumes the work.
        int budget = this.highPriority ? 4 : 1;
        for (int i = 0; i < this.tiles.size; ++i) {
            final Tile tile = this.tiles.items[i];
            if (tile.zoom >= level) {
                break;
            }
            if (tile.hasFlag(4)) {
                if (budget == 0) {
                    this.needsRedraw = true;
                    return;
                }
                final long nanoTime = System.nanoTime();
                boolean inTime;
                if (this.timerStarted) {
                    inTime = (nanoTime - this.startNanos < 2500000L);
                }
                else {
                    this.timerStarted  = true;
                    this.startNanos = nanoTime;
                    inTime = true;
                }
                if (!inTime) {
                    this.needsRedraw = true;
                    return;
                }
                // A positive-priority tile still in the current set that now has a payload is
                // marked seen under the lock; a set that becomes ready bumps the revision.
                if (TilePriority.priorityOf(tile) > 0) {
                    final TileGroup tileGroup = this.source;
                    synchronized (tileGroup.lock) {
                        if (tileGroup.tileSet != null) {
                            final TileSet set2 = tileGroup.tileSet;
                            final boolean ready;
                            if (TileSet.containsTile(set2.current, set2.currentCount, tile)) {
                                final TileData data;
                                if (tile.hasFlag(8) && (data = tile.data()) != null && data.payload != null) {
                                    set2.seenTiles.put(tile, Boolean.TRUE);
                                    ready = set2.checkAllReady();
                                }
                                else {
                                    ready  = false;
                                }
                            }
                            else {
                                ready = false;
                            }
                            if (ready) {
                                tileGroup.revision++;
                            }
                        }
                    }
                }
                --budget;
            }
        }
        this.dirtyFlag  = false;
    }

    static {
        ORDER = Comparator.comparingInt(new KeyExtractor(0));
    }
}
