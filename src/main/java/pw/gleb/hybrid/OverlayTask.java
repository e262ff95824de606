/*
 * Runs one posted action on a GlobeTiles owner, chosen by kind. Kind 0 destroys it, 1 renders a
 * frame, and 2 marks the view dirty and schedules a render. Any other kind clears the
 * posted-status flag, then runs onPresented unless the owner is destroyed.
 */
package pw.gleb.hybrid;

/** Runs one of the globe's posted actions, chosen by kind. */
public final class OverlayTask implements Runnable {
    public final int kind;
    public final GlobeTiles owner;

    public OverlayTask(GlobeTiles owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            GlobeTiles.destroy(owner);
            break;
        case 1:
            GlobeTiles.renderFrame(owner);
            break;
        case 2:
            owner.viewDirty.set(true);
            owner.scheduleRender();
            break;
        default:
            owner.statusPosted.set(false);
            if (!owner.destroyed)
                owner.onPresented.run();
        }
    }
}
