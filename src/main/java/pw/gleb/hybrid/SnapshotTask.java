/*
 * Runs one step of a surface snapshot, chosen by kind. Kind 0 starts a PixelCopy of the request's
 * surface into the decoder's 256 by 256 bitmap, and kind 1 reports a null result. Any other kind
 * copies those pixels into a byte array for the request's consumer. Kind 0 leads through
 * PixelCopyCallback to kind 2, which posts a TileResultTask back to the decoder's handler.
 */
package pw.gleb.hybrid;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import java.nio.ByteBuffer;

public final class SnapshotTask implements Runnable {
    public final int kind; public final TileDecoder owner; public final Tiles.Callback request;
    public SnapshotTask(TileDecoder owner, Tiles.Callback request, int kind) { this.kind = kind; this.owner = owner; this.request = request; }

    @Override final public void run() {
        switch (kind) {
            case 0 -> {
                        Tiles.Callback request = this.request; TileDecoder decoder = owner; Handler handler = decoder.handler;
                        try {
                            // The bitmap is created once and then reused, so each copy overwrites
                            // the pixels of the one before.
                            if (decoder.decodedBitmap == null)
                                decoder.decodedBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                            PixelCopy.request((Surface) request.surface, decoder.decodedBitmap, new PixelCopyCallback(decoder, request), handler);
                        } catch (IllegalArgumentException | IllegalStateException ignored) {
                            // Копирование не запустилось: сообщаем о пустом результате.
                            handler.post(new SnapshotTask(decoder, request, 1));
                        }
                    }
            case 1 -> {
                        owner.onDecoded(request, null);
                    }
            default -> {
                        TileDecoder decoder = owner; byte[] bytes = null;
                        try {
                            ByteBuffer b = ByteBuffer.allocate(decoder.decodedBitmap.getByteCount());
                            decoder.decodedBitmap.copyPixelsToBuffer(b);
                            ((ByteArrayConsumer) request.consumer).accept(bytes = b.array());
                        } catch (RuntimeException e) { bytes = null; }
                        decoder.handler.post(new TileResultTask(decoder, request, bytes, 3));
                    }
        }
    }
}
