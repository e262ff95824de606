/*
 * Consumer that passes received bytes to HybridActivity's backdrop-capture handler, together with
 * the activity, request id and owning TileManager it was built with. The accepted object must be a
 * byte array, or the cast throws.
 */
package pw.gleb.hybrid;

import java.util.function.Consumer;

public final class ByteConsumer implements Consumer {
    public final HybridActivity activity;
    public final int requestId;
    public final TileManager owner;

    public ByteConsumer(int requestId, TileManager manager, HybridActivity activity) {
        this.activity = activity;
        this.requestId = requestId;
        this.owner = manager;
    }

    @Override
    public final void accept(Object object) {
        HybridActivity.forwardBackdropCapture(
                this.activity, this.requestId, this.owner, (byte[]) object);
    }
}
