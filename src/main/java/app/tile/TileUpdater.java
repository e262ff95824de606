/*
 * Walks the visible cells of one row, from column up to end, for TileLayer: kind 0 checks
 * renderability for resolveState, kind 1 records gap cells for rebuildSelection, and any other
 * kind adds wrapped copies. In kinds 0 and 1, columns in [-worldSize, 2 * worldSize) go through
 * findTile. Farther columns are wrapped with floorMod straight into the base list, so with zoom 2,
 * column 9 reads base column 1. Results are written into the layer's fields.
 */
package app.tile;

import java.util.Arrays;

import grid.TileCallback;

public final class TileUpdater extends TileCallback {
    
    /**
     * Selects the work done in visitRow; TileLayer uses 0, 1 and 2.
     */
    public final int kind;
    public final TileLayer layer;

    public TileUpdater(final TileLayer tileLayer, final int kind) {
        this.kind = kind;
        this.layer = tileLayer;
    }

    @Override
    public final void visitRow(final int row, int column, final int end) {
        // Tile columns per world at this callback's zoom.
        final int worldSize = 1 << this.zoom;
        switch (this.kind) {
            case 0: {
                // allDone shows the walk ran. allRenderable turns false at the first cell without a
                // renderable tile, which also stops every later row.
                this.layer.allDone = true;
                while (this.layer.allRenderable && column < end) {
                    if (column >= -worldSize && column < worldSize * 2) {
                        final Tile tile = this.layer.findTile(column, row);
                        final TileLayer layer = this.layer;
                        final boolean isRenderable = TileLayer.isRenderable(tile);
                        layer.allRenderable = isRenderable;
                        if (!isRenderable) {
                            // The first gap: its zoom, column, row and flags, or -1 when the tile
                            // is missing.
                            layer.gapZoom = this.zoom;
                            layer.gapColumn = column;
                            layer.gapRow = row;
                            layer.gapFlags = ((tile == null) ? -1 : (int) tile.flags);
                        }
                        ++column;
                    }
                    else {
                        // Far columns wrap into the base list; a gap here records the unwrapped
                        // column.
                        final Tile lookup = this.layer.layerTiles.lookup(Math.floorMod(column, worldSize), row);
                        if (!(this.layer.allRenderable = TileLayer.isRenderable(lookup))) {
                            final TileLayer layer2 = this.layer;
                            layer2.gapZoom = this.zoom;
                            layer2.gapColumn = column;
                            layer2.gapRow = row;
                            layer2.gapFlags = ((lookup == null) ? -1 : (int) lookup.flags);
                        }
                        ++column;
                    }
                }
                return;
            }
            case 1: {
                // Remembers the packed column/row of every cell that has no renderable tile.
                while (column < end) {
                    final Tile tile2 = (column >= -worldSize && column < worldSize * 2) ? this.layer.findTile(column, row) : this.layer.layerTiles.lookup(Math.floorMod(column, worldSize), row);
                    if (!TileLayer.isRenderable(tile2)) {
                        // packedKeys doubles when full.
                        if (this.layer.keyCount == this.layer.packedKeys.length) {
                            this.layer.packedKeys = Arrays.copyOf(this.layer.packedKeys, this.layer.keyCount * 2);
                        }
                        // The row is masked so a negative row such as -1 does not overwrite the
                        // column's high bits.
                        this.layer.packedKeys[this.layer.keyCount++] = ((long)column << 32 | (long)row & 0xFFFFFFFFL);
                    }
                    ++column;
                }
                return;
            }
            default: {
                // Adds wrapped copies of renderable tiles for columns outside the world range.
                while (column < end) {
                    // Only columns beyond one world on either side get copies, and only once,
                    // since findTile returns an existing copy.
                    if (column < -worldSize || column >= worldSize * 2) {
                        if (this.layer.findTile(column, row) == null) {
                            final Tile lookup2 = this.layer.layerTiles.lookup(Math.floorMod(column, worldSize), row);
                            if (TileLayer.isRenderable(lookup2)) {
                                // Copies go after the base tiles and earlier extras; the array
                                // doubles when full.
                                final int slot = this.layer.layerTiles.size + this.layer.extraTileCount;
                                if (slot == this.layer.layerTiles.items.length) {
                                    final TileList list = this.layer.layerTiles;
                                    list.items = Arrays.copyOf(list.items, slot * 2);
                                }
                                // The copy has no slot and reads its data through parent; being
                                // loaded with flag 8 lets it pass isRenderable when the parent has
                                // a payload. extraCount lets trimExtra remove it.
                                final Tile wrapped = new Tile(null, column, row, this.zoom);
                                wrapped.parent = lookup2;
                                wrapped.loaded = true;
                                wrapped.flags = 8;
                                this.layer.layerTiles.items[slot] = wrapped;
                                ++this.layer.extraTileCount;
                                ++this.layer.extraCount;
                            }
                        }
                    }
                    ++column;
                }
                return;
            }
        }
    }
}
