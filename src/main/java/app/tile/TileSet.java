/*
 * Tracks which tiles a view needs. update turns the view into packed tile keys with a
 * TileCollector in two passes, then maps each key to a Tile through the group's decoder, creating
 * and loading missing ones. It also keeps a previous list for display while the current one fills.
 * seenTiles marks tiles found to carry data, and checkAllReady promotes current to previous once
 * every current tile is seen. TileLayer reads and changes it while holding the group's lock.
 */
package app.tile;

import java.util.Arrays;
import java.util.IdentityHashMap;

import pointer.PointerSampler;

public final class TileSet {
    public final TileSource owner;
    /**
     * pending, at 64 entries, can take both full arrays in collectTiles.
     */
    public final Tile[] current;
    public final Tile[] previous;
    public final TileList pending;
    public final TileCollector builder;
    public final IdentityHashMap visibleTiles;
    public final IdentityHashMap seenTiles;
    public int currentCount;
    public int previousCount;
    /**
     * True while previous is a copy of a fully ready current set; complete marks that current is
     * ready and stops rescans until current changes.
     */
    public boolean previousReady;
    public boolean complete;

    public TileSet(final TileSource owner) {
        this.current = new Tile[32];
        this.previous = new Tile[32];
        this.pending = new TileList(64);
        this.builder = new TileCollector();
        this.visibleTiles = new IdentityHashMap();
        this.seenTiles = new IdentityHashMap();
        this.owner = owner;
    }

    public static boolean containsTile(final Tile[] array, final int count, final Tile tile) {
        for (int i = 0; i < count; ++i) {
            if (array[i] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether any tile was dropped.
     */
    public final boolean reset() {
        boolean hadTiles = this.currentCount != 0 || this.previousCount != 0;
        Arrays.fill(this.current, 0, this.currentCount, null);
        Arrays.fill(this.previous, 0, this.previousCount, null);
        this.previousCount = 0;
        this.currentCount = 0;
        this.previousReady = false;
        this.complete = false;
        this.visibleTiles.clear();
        this.seenTiles.clear();
        return hadTiles;
    }

    public final void collectTiles(final Tile[] array, final int count) {
        for (int i = 0; i < count; ++i) {
            final Tile tile = array[i];
            // Adds each tile that passes flag mask 12 once, keeping pending free of duplicates.
            if (tile.hasFlag(12) && !containsTile(this.pending.items, this.pending.size, tile)) {
                this.pending.items[this.pending.size++] = tile;
            }
        }
    }

    public final boolean update(final PointerSampler pointerSampler, final int level, final int minLevel, final int limit, final float[] weights) {
        // Example: limit 10 gives budget 5; limit 0 or 1 gives 0, which resets the set, as does a
        // level not above minLevel.
        int budget = Math.min(32, limit / 2);
        if (budget == 0 || level <= minLevel) {
            return this.reset();
        }
        boolean changed = this.checkAllReady();
        // With a ready previous copy the budget shrinks so both lists fit the limit: limit 40 and
        // 30 previous tiles give min(20, 10) = 10.
        if (this.previousReady && this.previousCount < limit) {
            budget = Math.min(budget, limit - this.previousCount);
        }
        builder.count = 0;
        final long[] keys = builder.keys;
        // The first pass gets about three quarters of the budget; budget 32 gives 24, budget 1
        // still gives 1.
        final int firstPassBudget = Math.max(1, budget - budget / 4);
        final int firstPassLevel = Math.max(minLevel, level - 2);
        // The first pass runs at level - 2, not below minLevel, with factor 0.5. The second pass
        // runs one below the level the first returns, at most level - 4, with 0.125 and the
        // remaining budget.
        final int secondPassLevel = Math.min(this.builder.collect(pointerSampler, firstPassLevel, minLevel, 0.5, weights, firstPassBudget) - 1, level - 4);
        if (secondPassLevel >= minLevel) {
            this.builder.collect(pointerSampler, secondPassLevel, minLevel, 0.125, weights, budget - this.builder.count);
        }
        // Same tiles as before when every packed key matches the current tile at that position.
        boolean unchanged = this.currentCount == this.builder.count;
        for (int i = 0; unchanged && i < this.currentCount; ++i) {
            final Tile tile = this.current[i];
            // Keys pack zoom from bit 40, x from bit 20 and y in the low 20 bits; the loop below
            // unpacks them the same way.
            if (keys[i] != ((long)tile.zoom << 40 | (long)tile.x << 20 | (long)tile.y)) {
                unchanged = false;
            }
        }
        // Previous is rebuilt when the tiles changed and previous is not a ready copy, or when
        // both lists together exceed the limit.
        if (!unchanged && !this.previousReady || this.builder.count + this.previousCount > limit) {
            final int previousLimit = Math.min(32, limit - this.builder.count);
            int j = 0;
            final TileList pending = this.pending;
            // Seen current tiles come first, then previous tiles not already taken, up to
            // previousLimit.
            while (j < this.currentCount && pending.size < previousLimit) {
                final Tile tile2 = this.current[j];
                if (this.seenTiles.containsKey(tile2)) {
                    pending.items[pending.size++] = tile2;
                }
                ++j;
            }
            int k = 0;
            while (k < this.previousCount) {
                if (pending.size >= previousLimit) {
                    break;
                }
                final Tile tile3 = this.previous[k];
                if (!containsTile(pending.items, pending.size, tile3)) {
                    pending.items[pending.size++] = tile3;
                }
                ++k;
            }
            if (pending.size < this.previousCount) {
                Arrays.fill(this.previous, pending.size, this.previousCount, null);
            }
            System.arraycopy(pending.items, 0, this.previous, 0, pending.size);
            this.previousCount = pending.size;
            // Previous now mixes ready and old tiles, so it is no longer a ready copy; pending is
            // emptied for reuse.
            this.previousReady = false;
            Arrays.fill(pending.items, 0, this.previousCount, null);
            pending.size = 0;
            changed = true;
        }
        if (!unchanged) {
            for (int l = 0; l < this.builder.count; ++l) {
                final long key = keys[l];
                final int x = (int)(key >> 20) & 0xFFFFF;
                final int y = (int)key & 0xFFFFF;
                final int zoom = (int)(key >> 40);
                final TileGroup group = this.owner.group;
                final TileDecoder decoder = group.decoder;
                // Reuses the tile stored in the decoder's node; otherwise creates the node and
                // tile, links them and asks the group to load the tile.
                Tile tile4 = (Tile)decoder.getNodeValue(x, y, zoom);
                if (tile4 == null) {
                    final TileSlot orCreateNode = decoder.getOrCreateNode(x, y, zoom);
                    tile4 = new Tile(orCreateNode, x, y, zoom);
                    orCreateNode.value = tile4;
                    group.load(tile4);
                }
                this.current[l] = tile4;
            }
            if (this.builder.count < this.currentCount) {
                Arrays.fill(this.current, this.builder.count, this.currentCount, null);
            }
            this.currentCount = this.builder.count;
            this.complete = false;
            this.visibleTiles.keySet().removeIf(new TileRemovalPredicate(this, 1));
            changed = true;
        }
        if (changed) {
            this.seenTiles.keySet().removeIf(new TileRemovalPredicate(this, 2));
        }
        // checkAllReady runs first, so the ready test happens even when changed is already true.
        return this.checkAllReady() || changed;
    }

    public final boolean checkAllReady() {
        // True only on the call that finds every current tile seen; sets that are already
        // complete, or empty, give false.
        if (this.complete || this.currentCount == 0) {
            return false;
        }
        for (int i = 0; i < this.currentCount; ++i) {
            if (!this.seenTiles.containsKey(this.current[i])) {
                return false;
            }
        }
        if (this.currentCount < this.previousCount) {
            Arrays.fill(this.previous, this.currentCount, this.previousCount, null);
        }
        System.arraycopy(this.current, 0, this.previous, 0, this.currentCount);
        this.previousCount = this.currentCount;
        // previousReady marks that previous holds a ready copy, which update counts against the
        // limit.
        this.previousReady = true;
        this.complete = true;
        this.seenTiles.keySet().removeIf(new TileRemovalPredicate(this, 0));
        return true;
    }
}
