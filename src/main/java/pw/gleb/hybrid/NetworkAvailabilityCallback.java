package pw.gleb.hybrid;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * When a network becomes available, posts a FrameRunnable with argument 1 to the activity's UI
 * thread, so the work runs there, not on the callback's thread.
 */
public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final TileManager host;

    @Override
    public final void onAvailable(Network network) {
        host.activity.runOnUiThread(new FrameRunnable(host, 1));
    }

    public NetworkAvailabilityCallback(TileManager tileManager) {
        host = tileManager;
    }
}
