/*
 * Defers an action to the map view. A nonzero kind posts a kind-0 copy through mapView.post. Kind
 * 0 runs the action only if the manager's state is not EMPTY_STATE when it runs.
 */
package pw.gleb.hybrid;

public final class PostRunnable implements Runnable {
    public final int kind;
    public final TileManager target;
    public final Runnable action;

    public PostRunnable(TileManager target, Runnable action, int kind) {
        this.kind = kind;
        this.target = target;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                if (target.stateRef.get() != TileManager.EMPTY_STATE) {
                    action.run();
                }
            }

            default -> target.mapView.post(new PostRunnable(target, action, 0));
        }
    }
}
