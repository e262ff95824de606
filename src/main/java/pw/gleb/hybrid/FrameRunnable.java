/*
 * Runs one of two TileManager actions chosen by kind: 0 trims the manager's slots, any other value
 * clears its caches.
 */
package pw.gleb.hybrid;

public final class FrameRunnable implements Runnable {
    public final int kind;
    public final TileManager target;

    public FrameRunnable(TileManager target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> target.trimSlots();
            default -> TileManager.clearCaches(target);
        }
    }
}
