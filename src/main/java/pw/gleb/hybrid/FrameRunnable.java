package pw.gleb.hybrid;

public final class FrameRunnable implements Runnable {
    public final int kind;
    public final GlRenderer target;

    public FrameRunnable(GlRenderer target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 trims slots; any other kind clears the renderer's caches.
        switch (kind) {
            case 0 -> target.trimSlots();
            default -> GlRenderer.clearCaches(target);
        }
    }
}
