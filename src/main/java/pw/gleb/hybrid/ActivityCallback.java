/*
 * Wraps one of two deferred HybridActivity calls in a Runnable. The constructor that ran fixes
 * kind, and kind decides at run time which call happens: a backdrop pause for a TileManager with a
 * request id, or a KML error carrying an exception. The payload is cast back to the type its
 * constructor stored.
 */
package pw.gleb.hybrid;

public final class ActivityCallback implements Runnable {
    public final int kind;
    public final HybridActivity activity;
    public final Object payload;
    public final int requestId;

    public ActivityCallback(int requestId, TileManager manager, HybridActivity activity) {
        kind = 0;
        this.activity = activity;
        this.payload = manager;
        this.requestId = requestId;
    }

    public ActivityCallback(HybridActivity hybridActivity, int reqId, Exception exception) {
        kind = 1;
        this.activity = hybridActivity;
        this.requestId = reqId;
        this.payload = exception;
    }

    @Override
    public final void run() {
        // Only the TileManager constructor sets kind to 0, so every other value is the exception
        // case.
        switch (kind) {
            case 0:
                TileManager tileManager = (TileManager) payload;
                HybridActivity.forwardBackdropPause(requestId, tileManager, activity);
                break;
            default:
                Exception exception = (Exception) payload;
                HybridActivity.forwardKmlError(activity, requestId, exception);
                break;
        }
    }
}
