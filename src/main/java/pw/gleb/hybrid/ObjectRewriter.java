package pw.gleb.hybrid;

import java.util.function.UnaryOperator;

// Copies a frame key with one of its parts cleared; the mode picks which part.
public final class ObjectRewriter implements UnaryOperator<FrameKey>
{
    public final int mode;
    public ObjectRewriter(final int mode) { this.mode = mode; }

    @Override
    public FrameKey apply(final FrameKey in)
    {
        // Modes 0 and 2 clear tileKey, mode 1 clears marker, any other mode clears setup.
        switch(mode)
        {
            case 0: return new FrameKey(in.setup, in.fallback, in.marker, null, in.overlayLayer);
            // EMPTY_STATE is returned as is, keeping identity comparisons with it valid.
            case 1: return in == TileManager.EMPTY_STATE ? in : new FrameKey(in.setup, in.fallback, null, in.tileKey, in.overlayLayer);
            case 2: return new FrameKey(in.setup, in.fallback, in.marker, null, in.overlayLayer);
            default: return new FrameKey(null, in.fallback, in.marker, in.tileKey, in.overlayLayer);
        }
    }
}
