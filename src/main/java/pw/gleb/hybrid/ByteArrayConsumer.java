/*
 * Consumer that passes the received object, cast to a byte array, to HybridActivity's
 * settings-backdrop handler together with the activity and request id it was built with. Any other
 * type fails the cast.
 */
package pw.gleb.hybrid;

import java.util.function.Consumer;

public final class ByteArrayConsumer implements Consumer {
    public final HybridActivity activity;
    public final int requestId;

    public ByteArrayConsumer(HybridActivity hybridActivity, int requestId) {
        this.activity = hybridActivity;
        this.requestId = requestId;
    }

    @Override
    public final void accept(Object obj) {
        HybridActivity.forwardSettingsBackdrop(this.activity, this.requestId, (byte[]) obj);
    }
}
