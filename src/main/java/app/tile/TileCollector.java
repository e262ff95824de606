package app.tile;

import java.util.Arrays;

import grid.TileCallback;
import pointer.PointerSampler;

/**
 * Collects the keys (zoom << 40 | x << 20 | y) of the tiles a view needs, lowering the level until
 * they fit the budget.
 */
public final class TileCollector extends TileCallback {
    public int count;
    public long[] keys = new long[32];
    private int added;
    private int budget;

    /**
     * weight widens the view box by that share of its size on each side. Returns the level the
     * tiles were taken at, or minLevel - 1 when none fit.
     */
    public int collect(PointerSampler sampler, int level, int minLevel, double weight, float[] weights, int max) {
        float[] box = new float[8];
        for (int i = 0; i < 8; i++) {
            box[i] = (float) (weights[i] * (1.0 + weight));
        }
        for (int z = level; z >= minLevel && max > 0; z--) {
            added = 0;
            budget = max;
            onTile(sampler.x, sampler.y, sampler.scale, z, box);
            if (added <= max) {
                count += added;
                return z;
            }
        }
        return minLevel - 1;
    }

    @Override
    public void visitRow(int row, int column, int end) {
        int size = 1 << zoom;
        for (int x = Math.max(0, column); x < Math.min(size, end); x++) {
            // Counts past the budget so collect can tell the level did not fit.
            if (added++ >= budget) continue;
            if (count + added > keys.length) keys = Arrays.copyOf(keys, keys.length * 2);
            keys[count + added - 1] = (long) zoom << 40 | (long) x << 20 | row;
        }
    }
}
