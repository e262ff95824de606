/*
 * Ends a PixelCopy: if the decoder is cancelled or the copy failed, it reports null at once;
 * otherwise it hands pixel reading to a kind 2 SnapshotTask on the decoder's executor.
 */
package pw.gleb.hybrid;

import android.view.PixelCopy;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final TileDecoder owner; public final Tiles.Callback request;
    public PixelCopyCallback(TileDecoder owner, Tiles.Callback request) { this.owner = owner; this.request = request; }

    @Override final public void onPixelCopyFinished(int result) {
        TileDecoder decoder = owner; boolean cancelled = decoder.cancelled;
        if (cancelled || result != PixelCopy.SUCCESS) decoder.onDecoded(request, null);
        else decoder.executor.execute(new SnapshotTask(decoder, request, 2));
    }
}
