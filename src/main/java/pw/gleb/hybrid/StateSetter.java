/*
 * Returns a new FrameKey equal to the input except for one field, which is replaced by value: the
 * tileKey when kind is 0, otherwise the overlayLayer. The input FrameKey is not modified.
 */
package pw.gleb.hybrid;

import java.util.function.UnaryOperator;

public final class StateSetter implements UnaryOperator {
    public final int kind;
    public final Object value;

    public StateSetter(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object apply(Object o) {
        switch (this.kind) {
            case 0 -> {
                return new FrameKey(((FrameKey) o).setup, ((FrameKey) o).fallback, ((FrameKey) o).marker, (TileKey) this.value, ((FrameKey) o).overlayLayer);
            }

            default -> {
                return new FrameKey(((FrameKey) o).setup, ((FrameKey) o).fallback, ((FrameKey) o).marker, ((FrameKey) o).tileKey, (HybridLayer) this.value);
            }
        }
    }
}
