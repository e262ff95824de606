package pw.gleb.hybrid;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Copies a Surface into a reused 256x256 bitmap with PixelCopy (SnapshotTask kind 0 on handler)
 * and hands the bytes to the request's consumer on executor.
 */
public final class TileDecoder {
    public volatile boolean cancelled;
    public final Executor executor;
    public final Handler handler;
    public Bitmap decodedBitmap;

    public TileDecoder(Handler handler, Executor executor) {
        this.handler = handler;
        this.executor = executor;
    }

    /** Runs on handler when a request ends; bytes already went to the consumer, null is reported here. */
    @SuppressWarnings("unchecked")
    public final void onDecoded(Tiles.Callback request, byte[] bytes) {
        if (bytes == null && !cancelled) {
            ((Consumer<byte[]>) request.consumer).accept(null);
        }
    }
}
