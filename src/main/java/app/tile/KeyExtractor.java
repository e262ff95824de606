/*
 * Gives comparators an int sort key: with kind 0 it reads a Tile's zoom, and with any other kind a
 * Label's order.
 */
package app.tile;

import java.util.function.ToIntFunction;

import pw.gleb.hybrid.Label;

public final class KeyExtractor implements ToIntFunction {

    public final int kind;

    public KeyExtractor(final int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(final Object o) {
        switch (kind) {
            case 0:
                return ((Tile)o).zoom;
            default:
                return ((Label)o).order;
        }
    }
}
