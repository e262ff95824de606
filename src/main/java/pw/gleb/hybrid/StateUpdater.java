/*
 * Builds a replacement FrameKey with one TileLayerSetup swapped in. Kind 0 puts the setup in the
 * fallback slot and clears the marker, but returns EMPTY_STATE unchanged. Any other kind replaces
 * the setup field, with no EMPTY_STATE check.
 */
package pw.gleb.hybrid;

import java.util.function.UnaryOperator;

public final class StateUpdater implements UnaryOperator {
    public final int kind;
    public final TileLayerSetup state;

    public StateUpdater(TileLayerSetup state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            case 0 -> {
                FrameKey value = (FrameKey) o;
                if (value != TileManager.EMPTY_STATE) {
                    o = new FrameKey(value.setup, state, null, value.tileKey, value.overlayLayer);
                }

                return o;
            }

            default -> {
                FrameKey value = (FrameKey) o;
                return new FrameKey(state, value.fallback, value.marker, value.tileKey, value.overlayLayer);
            }
        }
    }
}
