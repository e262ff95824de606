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
        // Modes 0 and 2 clear pending, mode 1 clears overlay, any other mode clears base.
        switch(mode)
        {
            case 0: return new FrameKey(in.base, in.view, in.overlay, null, in.extra);
            // EMPTY_STATE is returned as is, keeping identity comparisons with it valid.
            case 1: return in == TileManager.EMPTY_STATE ? in : new FrameKey(in.base, in.view, null, in.pending, in.extra);
            case 2: return new FrameKey(in.base, in.view, in.overlay, null, in.extra);
            default: return new FrameKey(null, in.view, in.overlay, in.pending, in.extra);
        }
    }
}
