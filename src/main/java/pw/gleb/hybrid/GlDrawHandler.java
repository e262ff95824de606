/*
 * Draws each GL frame of the tiled map from the snapshot in host.stateRef, which other threads
 * replace atomically. Each frame first drains host.pendingQueue. Queued layers whose renderers are
 * running have their GL resources freed, and the others are kept for a later frame. The frame then
 * checks whether its size and transform still match the stored tile key. A matching, resolved
 * candidate setup is promoted by compare-and-set, the primary layer is drawn and a FrameResult is
 * queued to the map view. The road, place and overlay layers are then drawn on top.
 */
package pw.gleb.hybrid;

import android.opengl.GLES20;

import java.util.ArrayList;

import render.FrameInfo;
import render.GestureListener;
import render.GlMatrix;
import scene.BufferPair;
import scene.RenderState;
import scene.RenderTarget;
import scene.SurfaceOutput;
import support.FrameResult;
import app.tile.TileLayer;

public final class GlDrawHandler extends GestureListener {
    public final RenderSession owner;

    @Override
    public final void drawFrame(FrameInfo frame) {
        TileManager host = owner.host;
        host.drawCalls.incrementAndGet();

        // remember the rendering thread on the first frame
        if (host.glThreadId == 0) {
            // Zero means unset, so the first drawing thread's id is kept and later frames never
            // overwrite it.
            host.glThreadId = android.os.Process.myTid();
        }

        // EMPTY_STATE is a sentinel and is compared by identity.
        if (host.stateRef.get() == TileManager.EMPTY_STATE) {
            return;
        }

        HybridLayer queued;
        ArrayList<HybridLayer> pausedLayers = null;

        // Paused layers are re-added only after the loop, since offering them back inside it would
        // make poll return them again without end.
        while ((queued = host.pendingQueue.poll()) != null) {
            RenderTarget target = queued.bottomRender;
            if (target != null) {
                // The dirty flag limits each layer to one release request, even when it is
                // requeued over several frames.
                if (!queued.dirty) {
                    queued.dirty = true;
                    ResourceReleaser releaser = new ResourceReleaser(0, queued);
                    // The task is stored, and signal is called, while holding target.state's
                    // monitor.
                    synchronized (target.state) {
                        target.pendingTask = releaser;
                        target.state.signal();
                    }
                }

                // layers that are not running yet are retried on a later frame
                if (!queued.running) {
                    if (pausedLayers == null) {
                        pausedLayers = new ArrayList<>();
                    }
                    pausedLayers.add(queued);
                    continue;
                }

                RenderTarget runningTarget = queued.bottomRender;
                ((SurfaceOutput) runningTarget.output).handle.release();
                RenderState state = runningTarget.state;
                BufferPair front = state.front;
                if (front != null) {
                    front.texture.delete();
                    state.front.framebuffer.delete();
                }
                BufferPair back = state.back;
                if (back != null) {
                    back.texture.delete();
                    state.back.framebuffer.delete();
                }
            }
            // Layers with no bottom render skip the GL cleanup above and come straight here.
            queued.data.recycle();
            queued.source.cache.clear();
            queued.source.onReset();
        }

        if (pausedLayers != null) {
            host.pendingQueue.addAll(pausedLayers);
        }

        // Read again because the state may have become EMPTY_STATE while the queue was drained.
        FrameKey oldState = host.stateRef.get();
        if (oldState == TileManager.EMPTY_STATE) {
            return;
        }

        TileKey tileKey = oldState.tileKey;
        // Every field must be exactly equal as a float, and a missing tile key counts as no match,
        // so the slightest pan or resize clears tilesMatch.
        boolean tilesMatch = tileKey != null && frame.width == tileKey.width && frame.height == tileKey.height;
        if (tilesMatch) {
            tilesMatch = frame.transform.a == tileKey.position.a
                    && frame.transform.b == tileKey.position.b
                    && frame.transform.c == tileKey.position.c
                    && frame.transform.d == tileKey.position.d
                    && frame.transform.e == tileKey.position.e
                    && frame.transform.f == tileKey.position.f
            ;
        }

        TileLayerSetup primaryLayer = oldState.fallback;
        TileLayerSetup secondaryLayer = oldState.setup;
        TileLayerSetup renderedLayer = null;

        // A candidate is tried only when it differs from the fallback and the view has not moved
        // since its tile key was stored.
        if (secondaryLayer != null && secondaryLayer != primaryLayer && tilesMatch) {
            TileLayer candidateLayer = secondaryLayer.tileLayer.data;
            host.renderTo(candidateLayer, frame);

            if (candidateLayer.resolveState(frame)) {
                // promote the candidate only while the shared state is still the one read above
                FrameKey oldFrame;
                boolean swapped = false;
                // A failed compareAndSet retries while the four checked fields still agree and no
                // marker is set, so unrelated concurrent changes do not cancel promotion.
                do {
                    oldFrame = host.stateRef.get();
                    if (oldFrame == TileManager.EMPTY_STATE
                            || oldFrame.setup != oldState.setup
                            || oldFrame.tileKey != oldState.tileKey
                            || oldFrame.fallback != oldState.fallback
                            || oldFrame.marker != null) {
                        break;
                    }

                    // Setup, fallback, tile key and overlay layer come from the current state,
                    // with the candidate setup passed as the third argument.
                    swapped = host.stateRef.compareAndSet(oldFrame, new FrameKey(oldFrame.setup, oldFrame.fallback, oldState.setup, oldFrame.tileKey, oldFrame.overlayLayer));
                } while (!swapped);

                if (swapped) {
                    renderedLayer = secondaryLayer;
                    // renderedLayer records that this layer was already rendered and resolved in
                    // this frame.
                    primaryLayer = secondaryLayer;
                }
            }
        }

        if (primaryLayer != null) {
            TileLayer renderData;
            HybridLayer viewedLayer;
            boolean resultPosted = false;

            try {
                renderData = primaryLayer.tileLayer.data;

                // A promoted layer counts as resolved; otherwise resolveState runs only when the
                // tiles match.
                boolean resolved = (renderedLayer != null);
                if (renderedLayer == null) {
                    host.renderTo(renderData, frame);
                    resolved = (tilesMatch && renderData.resolveState(frame));
                }

                HybridLayer hybridLayer = primaryLayer.tileLayer;
                if (hybridLayer.bottomRender != null) {
                    GlMatrix.apply(hybridLayer.matrix);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }

                if (renderData.ready) {
                    renderData.draw(frame);
                    // fetchAllowed stays set for later frames; the viewport size is truncated, so
                    // a width of 1079.6 becomes 1079.
                    host.fetchAllowed = true;
                    host.viewportWidth = (int) frame.width;
                    host.viewportHeight = (int) frame.height;
                }

                TileKey forwardedTileKey = tilesMatch ? oldState.tileKey : null;
                FrameResult result = new FrameResult(primaryLayer, forwardedTileKey, resolved);
                boolean queueSecondaryWork = true;
                // Only unpromoted frames are deduplicated, comparing setup and tile key by
                // identity. The same setup and key with resolved going from false to true is
                // posted again.
                if (renderedLayer == null) {
                    FrameResult previous = host.secondaryRequest;

                    // an identical result was already posted
                    if (previous != null && primaryLayer == previous.setup
                            && forwardedTileKey == previous.tileKey && resolved == previous.resolved) {
                        queueSecondaryWork = false;
                    }
                }

                if (queueSecondaryWork) {
                    host.mapView.queueEvent(new TileResultTask(host, renderedLayer, result, 1));
                    host.secondaryRequest = result;
                }
                // Set before the remaining draws, so an exception after this point no longer
                // triggers the rollback in finally.
                resultPosted = true;

                if (renderData.ready) {
                    primaryLayer.tileLayer.draw(frame);
                }

                // The extra layers need fetchAllowed from this or an earlier frame, and ancestor
                // tiles on both the primary and the secondary setup.
                if (host.fetchAllowed && primaryLayer.ancestorTiles != null && secondaryLayer != null && secondaryLayer.ancestorTiles != null) {
                    viewedLayer = host.roadLayer;
                    HybridLayer lastLayer = host.placeLayer;

                    if (viewedLayer != null) {
                        host.renderTo(viewedLayer.data, frame);
                        TileLayer viewedData = viewedLayer.data;
                        if (viewedData.ready) {
                            viewedData.draw(frame);
                        }
                    }

                    if (lastLayer != null) {
                        host.renderTo(lastLayer.data, frame);
                        if (lastLayer.data.ready) {
                            lastLayer.draw(frame);
                        }
                    }
                }
            } finally {
                // the promoted state was never handed on, so undo it
                if (renderedLayer != null && !resultPosted) {
                    // The exception that skipped the post still propagates after this rewrite and
                    // the UI-thread notice.
                    host.stateRef.updateAndGet(new ObjectRewriter(1));
                    host.activity.runOnUiThread(new FrameRunnable(host, 0));
                }
            }
        }

        // Taken from the snapshot read before promotion, and drawn last even when there is no
        // primary layer.
        HybridLayer layer = oldState.overlayLayer;
        if (layer != null) {
            TileLayer drawData = layer.data;
            host.renderTo(drawData, frame);
            if (drawData.ready) {
                drawData.draw(frame);
            }
        }
    }

    @Override
    public final void stop(FrameInfo frame) {
        // Only raises the inherited stopped flag; nothing is freed here.
        stopped = true;
    }

    public GlDrawHandler(RenderSession renderSession) {
        owner = renderSession;
    }
}
