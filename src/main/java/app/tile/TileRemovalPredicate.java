package app.tile;

import java.util.function.Predicate;

/**
 * Kind 0 and 1: true for tiles no longer current; kind 2: true for tiles neither current nor
 * previous.
 */
public final class TileRemovalPredicate implements Predicate {
    public final TileSet set;
    public final int kind;

    public TileRemovalPredicate(TileSet set, int kind) {
        this.set = set;
        this.kind = kind;
    }

    @Override
    public boolean test(Object o) {
        Tile tile = (Tile) o;
        boolean current = TileSet.containsTile(set.current, set.currentCount, tile);
        if (kind != 2) {
            return !current;
        }
        return !current && !TileSet.containsTile(set.previous, set.previousCount, tile);
    }
}
