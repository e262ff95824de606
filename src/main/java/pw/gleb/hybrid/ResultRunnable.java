/*
 * Applies a finished result to its target, with kind choosing what first and second hold. Kind 0
 * takes a TileManager and a FrameResult. Any other kind takes a SatelliteOverlay and a
 * RenderRequest.
 */
package pw.gleb.hybrid;

import support.FrameResult;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ResultRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                TileManager glRenderer = (TileManager) first;
                FrameResult result = (FrameResult) second;
                TileLayerSetup state = result.setup;
                HybridActivity activity = glRenderer.activity;
                // The result is dropped once the state is EMPTY_STATE or the activity's map is
                // another object.
                if (glRenderer.stateRef.get() != TileManager.EMPTY_STATE && activity.map == glRenderer) {
                    FrameResult old = glRenderer.primaryRequest;
                    glRenderer.primaryRequest = result;
                    glRenderer.trimSlots();
                    // same is 1 only when a previous result exists and holds the identical setup
                    // object, compared by reference.
                    int same = old != null
                            && state == old.setup ? 1 : 0;
                    // The first-detail-frame call fires only on a change to a resolved result: the
                    // new result is resolved and the old one is absent, unresolved, or has a
                    // different tileKey or setup.
                    if (result.resolved
                            && (old == null
                            || !old.resolved
                            || old.tileKey != result.tileKey
                            || old.setup != state)) {
                        if (activity.canFetch() && glRenderer.isSurfaceReady()) {
                            activity.firstDetailFrame(glRenderer);
                        }
                    }
                    // onSetupShown runs whenever the setup object changed, including on the first
                    // result, whether or not the result is resolved.
                    if (same == 0) {
                        ActivityTask onSetupShown = glRenderer.onSetupShown;
                        if (onSetupShown != null) {
                            onSetupShown.run();
                        }
                    }
                }
            }

            default -> {
                SatelliteOverlay renderer = (SatelliteOverlay) first;
                RenderRequest request = (RenderRequest) second;
                RenderRequest prev = renderer.pendingRequest;
                if (renderer.released || prev == null) {
                    return;
                }
                // Only the still-pending request, with the same index and generation, is shown; a
                // result from an older generation is ignored.
                if (prev.index == request.index && prev.generation == request.generation) {
                    renderer.selectedIndex = request.index;
                    renderer.setAlpha(1.0f);
                }
            }
        }
    }
}
