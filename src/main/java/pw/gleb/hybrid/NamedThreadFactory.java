/*
 * Creates threads named by a kind fixed at construction. Kind 1 wraps each task in a
 * ResourceReleaser, and any kind other than 0 to 3 gets the last name. Other thread properties are
 * inherited from the creating thread.
 */
package pw.gleb.hybrid;

import java.util.concurrent.ThreadFactory;

// Видны в Perfetto/Systrace как “AriadnaGlass”, а не просто “Thread-N”.
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public NamedThreadFactory(int kind) { this.kind = kind; }

    @Override final public Thread newThread(Runnable r) {
        return switch (kind) {
            case  0 -> new Thread(r, "AriadnaGlass");
            case  1 -> new Thread(new ResourceReleaser(3, r), "SatelliteOverlayIO");
            case  2 -> new Thread(r, "AriadnaHud");
            case  3 -> new Thread(r, "AriadnaNearest");
            default -> new Thread(r, "AriadnaElevation");
        };
    }
}
