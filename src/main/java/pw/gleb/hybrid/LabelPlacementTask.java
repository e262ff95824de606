/*
 * Runs one of two jobs against a shared SatelliteOverlay, chosen by kind. Kind 0 takes the pending
 * request and fills visibleTileKeys with the tile keys covering the tilted globe view, sorted by
 * increasing projection.distanceSquared. It then places labels from cached tile results: a heap
 * merges each tile's label array, and labels are accepted in heap order until a screen-size budget
 * is met, skipping any below their zoom, past the horizon, off screen, under reserved boxes or
 * clashing with placed ones. Finally it draws and schedules a retry. Any other kind is that retry,
 * which submits one fetch for an uncached tile once the request has settled.
 */
package pw.gleb.hybrid;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.PriorityQueue;
import java.util.concurrent.RejectedExecutionException;

import render.TileRequest;

public final class LabelPlacementTask implements Runnable {
    /**
     * 0 runs the placement pass; any other value runs the fetch retry check.
     */
    public final int kind;
    public final SatelliteOverlay renderer;
    public LabelPlacementTask(SatelliteOverlay renderer, int kind) {
        this.kind = kind;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                var renderer = this.renderer;
                renderer.drawQueued.set(false);
                RenderRequest request = renderer.pendingRequest;
                // A queued retry is cancelled here and scheduled again at the end only if this
                // request is still the pending one.
                renderer.workerHandler.removeCallbacks(renderer.retryTask);
                // Nulling lastRequest also makes the retry job return early, since it requires the
                // pending request to equal lastRequest.
                if (renderer.released || request == null || request.decoder == null) {
                    renderer.lastRequest = null;
                    return;
                }
                var projection = new TileProjection(
                        request.centerX,
                        request.centerY,
                        request.zoom,
                        request.width,
                        request.height
                );
                var visibleKeys = renderer.visibleTileKeys;
                // Longitude and latitude reach of the tilted view around its centre
                double pitchTan = MapCamera.PITCH_TAN;
                // Horizontal half-angle tangent, the vertical one scaled by the aspect ratio; for
                // a 1000 by 2000 view it is half of PITCH_TAN.
                double aspectTan = request.width * pitchTan / request.height;
                double scale = projection.scale;
                // With the eye at scale + 1 from the centre of a unit sphere, scaleTerm is that
                // distance squared minus one, and horizonTan is the tangent of the angle from the
                // view axis to the horizon.
                double scaleTerm = (scale + 2.0) * scale;
                double horizonTan = 1.0 / Math.sqrt(scaleTerm);
                // Discriminant of the corner ray meeting the sphere, clamped to zero when that ray
                // passes beyond the horizon.
                double visible = Math.max(0.0, 1.0 - (pitchTan * pitchTan + aspectTan * aspectTan) * scaleTerm);
                double eyeDistance = scale + 1.0;
                // Nearer root of the corner ray, given as depth along the view axis; with visible
                // at zero it is the depth of the horizon circle.
                double reach = scaleTerm / (Math.sqrt(visible) + eyeDistance);
                double lonReach = Math.min(aspectTan, horizonTan) * reach;
                double latReach = Math.min(pitchTan, horizonTan) * reach;
                double depth = eyeDistance - reach;
                double cosLat = projection.cosLat;
                double sinLat = projection.sinLat;
                // Distance from the polar axis of the view's poleward edge at that depth; when it
                // is not positive the view crosses a pole, so every longitude counts.
                double lonBase = depth * cosLat - Math.abs(sinLat) * latReach;
                double halfSpan;
                if (lonBase > 0.0) {
                    // Half the span as a fraction of a turn, like normalized x; an angle of π/8
                    // gives 0.0625.
                    halfSpan = Math.atan2(lonReach, lonBase) / 6.283185307179586;
                } else {
                    halfSpan = 0.5;
                }
                double westEdge = projection.normX - halfSpan;
                double eastEdge = projection.normX + halfSpan;
                double depthSinLat = depth * sinLat;
                // Bounds are taken on the sphere's z, the sine of latitude: the centre, the axis
                // point at that depth, and that point moved latReach either way, which shifts z by
                // latOffset.
                double upper = Math.max(sinLat, depthSinLat);
                double latOffset = latReach * cosLat;
                double lower = Math.min(sinLat, depthSinLat) - latOffset;
                double topY = MapCamera.latitudeToY(Math.toDegrees(Math.asin(MapCamera.clamp(latOffset + upper, -1.0, 1.0))));
                double bottomY = MapCamera.latitudeToY(Math.toDegrees(Math.asin(MapCamera.clamp(lower, -1.0, 1.0))));
                int count = 0;
                // minTileZoom rises to 3 once the request zoom reaches 3. The tile zoom is the
                // floored request zoom minus 2, clamped to minTileZoom..12: zoom 7.6 gives 5, zoom
                // 2.5 gives 2 and zoom 20 gives 12.
                int minTileZoom = request.zoom >= 3.0 ? 3 : 2;
                int tileZoom = (int) MapCamera.clamp(Math.floor(request.zoom) - 2.0, minTileZoom, 12.0);
                // Lower the tile zoom until the visible tiles fit into the key buffer
                while (tileZoom >= 2) {
                    double tileCount = 1 << tileZoom;
                    // The 1e-9 nudges widen the span outward, so an edge lying exactly on a tile
                    // boundary also takes the neighbouring column; left may be negative.
                    int left = (int) Math.floor((westEdge - 1.0E-9) * tileCount);
                    int right = (int) Math.floor((eastEdge + 1.0E-9) * tileCount);
                    // Capped at one world width so no column is listed twice; columns wrap through
                    // floorMod when keys are built, while rows are clamped.
                    int width = Math.min((int) tileCount, right - left + 1);
                    int top = (int) MapCamera.clamp(
                            Math.floor((topY - 1.0E-9) * tileCount),
                            0.0,
                            tileCount - 1.0
                    );
                    int bottom = (int) MapCamera.clamp(
                            Math.floor((bottomY + 1.0E-9) * tileCount),
                            0.0,
                            tileCount - 1.0
                    );
                    // Too many tiles: try one level coarser; if zoom 2 fails too, the loop ends
                    // with count 0.
                    if ((long) (bottom - top + 1) * width > visibleKeys.length) {
                        --tileZoom;
                        continue;
                    }
                    count = 0;
                    for (int y = top; y <= bottom; ++y) {
                        for (int i = 0; i < width; ++i) {
                            // Key layout: zoom << 32 | x << 16 | y
                            long key = ((long) tileZoom << 32)
                                    | ((long) Math.floorMod(left + i, 1 << tileZoom) << 16)
                                    | y;
                            double distance = projection.distanceSquared(key, 1 << tileZoom);
                            // Keep the keys sorted by distance, dropping the farthest once full
                            if (count != visibleKeys.length
                                    || !(distance >= projection.distanceSquared(visibleKeys[count - 1], 1 << tileZoom))) {
                                // Insertion sort; when full, the last and farthest slot is
                                // overwritten. E.g. three slots holding distances 1, 4, 9 and a
                                // new 2: 9 is dropped, 4 moves to the end and the new key lands at
                                // index 1.
                                int insertAt = count < visibleKeys.length ? count++ : count - 1;
                                while (insertAt > 0
                                        && projection.distanceSquared(visibleKeys[insertAt - 1], 1 << tileZoom)
                                        > distance) {
                                    visibleKeys[insertAt] = visibleKeys[insertAt - 1];
                                    --insertAt;
                                }
                                visibleKeys[insertAt] = key;
                            }
                        }
                    }
                    // At request zoom 3 or more with the search fallen back to zoom 2, the zoom 3
                    // tile under the view centre is put first if there is room; normX 0.3 and
                    // normY 0.55 give x 2 and y 4.
                    if (tileZoom == 2 && minTileZoom == 3 && count < visibleKeys.length) {
                        System.arraycopy(visibleKeys, 0, visibleKeys, 1, count);
                        visibleKeys[0] = ((long) 3 << 32)
                                | ((long) Math.floorMod((int) (projection.normX * 8.0), 8) << 16)
                                | (int) MapCamera.clamp(projection.normY * 8.0, 0.0, 7.0);
                        ++count;
                    }
                    break;
                }
                renderer.visibleTileCount = count;
                renderer.lastRequest = request;
                if (renderer.visibleTileCount > 0) {
                    var scratch = renderer.scratch;
                    float density = renderer.density;
                    var slots = renderer.labelSlots;
                    PriorityQueue labels = renderer.labelHeap;
                    // The paint is built once and reused; if the font asset cannot be loaded, the
                    // system medium sans-serif is used.
                    if (renderer.labelPaint == null) {
                        renderer.labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                        try {
                            renderer.labelPaint.setTypeface(Typeface.createFromAsset(
                                    renderer.assets,
                                    "hud/FiraSans-Medium.ttf"
                            ));
                        } catch (RuntimeException e) {
                            renderer.labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        }
                        renderer.labelPaint.setStrokeJoin(Paint.Join.ROUND);
                        renderer.labelPaint.setTextAlign(Paint.Align.CENTER);
                    }
                    // Each visible tile with cached labels gets one slot, in the order of the
                    // sorted keys; the heap's ordering then picks which tile gives the next label.
                    labels.clear();
                    int labelSlotCount = 0;
                    for (int i = 0; i < renderer.visibleTileCount; ++i) {
                        var rawResult = (OverlayResult) renderer.tileCache.get(
                                renderer.visibleTileKeys[i]);
                        if (rawResult == null || rawResult.labels == null || rawResult.labels.length == 0) {
                            continue;
                        }
                        var slot = slots[labelSlotCount++];
                        slot.labels = rawResult.labels;
                        slot.labelCount = 0;
                        labels.add(slot);
                    }
                    // Screen area in density-independent pixels over 5500 below zoom 6, or over
                    // 2700 from zoom 6, clamped to 14..100; 1080 by 2340 at density 3 is 280800,
                    // giving 51 or 100.
                    int budget = Math.min(
                            100,
                            Math.max(
                                    14,
                                    (int) ((request.width / density)
                                            * (request.height / density)
                                            / (request.zoom < 6.0 ? 5500 : 2700))
                            )
                    );
                    renderer.labelCount = 0;
                    for (
                            int iteration = 0;
                            iteration < 4096 && renderer.labelCount < budget && !labels.isEmpty();
                            ++iteration
                    ) {
                        var slot = (LabelSlot) labels.remove();
                        var label = slot.labels[slot.labelCount];
                        // The cursor advances before any check, so a rejected label is consumed;
                        // the slot returns to the heap only while labels remain, keeping
                        // labels[labelCount] valid for the comparator.
                        if (++slot.labelCount < slot.labels.length) {
                            labels.add(slot);
                        }
                        if (!(label.minZoom <= request.zoom)) {
                            continue;
                        }
                        // IEEEremainder wraps the normalized x gap into half a turn either way
                        // before converting to radians; label 0.95 and centre 0.05 give −0.1,
                        // about −0.63 rad.
                        double dLon = Math.IEEEremainder(label.normX - projection.normX, 1.0)
                                * 6.283185307179586;
                        double lat = Math.toRadians(label.latitude);
                        double sinDLon = Math.sin(dLon * 0.5);
                        double dLat = lat - projection.radLat;
                        double sinDLat = Math.sin(dLat * 0.5);
                        double cosLabelLat = Math.cos(lat);
                        // Twice the haversine, which equals 1 minus the cosine of the angle
                        // between label and view centre; seen from distance scale + 1 the horizon
                        // lies where that cosine is 1 / (scale + 1), which gives the bound below.
                        double angular = (projection.cosLat * cosLabelLat * sinDLon * sinDLon + sinDLat * sinDLat) * 2.0;
                        // Skip labels beyond the horizon
                        if (angular > projection.scale / (projection.scale + 1.0)) {
                            continue;
                        }
                        // Sideways and vertical offsets of the label from the centre on the unit
                        // sphere; a positive down value moves it up the screen, as screenY
                        // subtracts it.
                        double east = Math.sin(dLon) * cosLabelLat;
                        double down = cosLabelLat * 2.0 * projection.sinLat * sinDLon * sinDLon + Math.sin(dLat);
                        // Perspective scale: scale + angular is the label's depth from the eye
                        // along the view axis, so farther labels draw closer to the centre.
                        double focal = projection.halfHeight
                                / ((projection.scale + angular) * MapCamera.PITCH_TAN);
                        double screenX = east * focal + projection.halfWidth;
                        double screenY = projection.halfHeight - down * focal;
                        if (!(screenX >= 0.0
                                && screenX < projection.width
                                && screenY >= 0.0
                                && screenY < projection.height)) {
                            continue;
                        }
                        scratch[0] = (float) screenX;
                        scratch[1] = (float) screenY;
                        // Size by minimum zoom, in density-independent pixels: up to 5 gives 15.5,
                        // up to 7 gives 14, up to 9 gives 13, else 11.5.
                        float textSize = 11.5f;
                        if (label.minZoom <= 5) {
                            textSize = 15.5f;
                        } else if (label.minZoom <= 7) {
                            textSize = 14f;
                        } else if (label.minZoom <= 9) {
                            textSize = 13f;
                        }
                        textSize *= density;
                        // Widest text allowed: 44% of the view width, capped at 180 dp; 1080 px at
                        // density 3 gives 475.2.
                        float maxWidth = Math.min(request.width * 0.44f, 180f * density);
                        renderer.labelPaint.setTextSize(textSize);
                        String text = label.name;
                        if (renderer.labelPaint.measureText(text) > maxWidth) {
                            text = TextUtils.ellipsize(
                                    text,
                                    renderer.labelPaint,
                                    maxWidth,
                                    TextUtils.TruncateAt.END
                            )
                                    .toString();
                        }
                        if (text.isEmpty()) {
                            continue;
                        }
                        float padding = 3.5f * density;
                        // Centres the text vertically on the anchor: ascent is negative, so half
                        // of ascent plus descent is the offset of the glyph box centre from the
                        // baseline.
                        float baseline = scratch[1]
                                - (renderer.labelPaint.ascent() + renderer.labelPaint.descent()) * 0.5f;
                        float half = renderer.labelPaint.measureText(text) * 0.5f + padding;
                        float boxLeft = scratch[0] - half;
                        float boxRight = scratch[0] + half;
                        float boxTop = baseline + renderer.labelPaint.ascent() - padding;
                        float boxBottom = baseline + renderer.labelPaint.descent() + padding;
                        if (boxLeft < 0f
                                || boxTop < 0f
                                || boxRight > request.width
                                || boxBottom > request.height) {
                            continue;
                        }
                        // Reserved screen boxes are stored as left, top, right, bottom
                        int blocked = 0;
                        // A box whose left is not below its right is ignored; the loop stops at
                        // the first hit, leaving blocked inside the array.
                        while (blocked < request.boxes.length) {
                            if (request.boxes[blocked] < request.boxes[blocked + 2]
                                    && boxLeft < request.boxes[blocked + 2]
                                    && request.boxes[blocked] < boxRight
                                    && boxTop < request.boxes[blocked + 3]
                                    && request.boxes[blocked + 1] < boxBottom) {
                                break;
                            }
                            blocked += 4;
                        }
                        if (blocked < request.boxes.length) {
                            continue;
                        }
                        // Reject overlaps and nearby duplicates of already placed labels
                        blocked = 0;
                        while (blocked < renderer.labelCount) {
                            var other = renderer.labelMarks[blocked];
                            if (boxLeft < other.right
                                    && other.left < boxRight
                                    && boxTop < other.bottom
                                    && other.top < boxBottom) {
                                break;
                            }
                            // The same name, ignoring case, within 85 dp on both axes counts as a
                            // duplicate even without overlap.
                            if (Math.abs(other.x - scratch[0])
                                    < 85.0f * density
                                    && Math.abs(other.y - scratch[1])
                                    < 85.0f * density
                                    && other.text.equalsIgnoreCase(label.name)) {
                                break;
                            }
                            ++blocked;
                        }
                        if (blocked < renderer.labelCount) {
                            continue;
                        }
                        var mark = renderer.labelMarks[renderer.labelCount++];
                        mark.text = label.name;
                        mark.displayText = text;
                        mark.x = scratch[0];
                        mark.y = scratch[1];
                        mark.baseline = baseline;
                        mark.textSize = textSize;
                        mark.left = boxLeft;
                        mark.top = boxTop;
                        mark.right = boxRight;
                        mark.bottom = boxBottom;
                    }
                    // Slots are reset to EMPTY_LABELS so they stop referencing this pass's tile
                    // label arrays.
                    labels.clear();
                    for (int i = 0; i < labelSlotCount; ++i) {
                        slots[i].labels = SatelliteOverlay.EMPTY_LABELS;
                    }
                } else {
                    renderer.labelCount = 0;
                }
                // renderState is replaced only when drawLabels reports success, and the main
                // thread is told only when request.index differs from selectedIndex.
                if (renderer.drawLabels(request.decoder, request)) {
                    renderer.renderState = new TileRequest(request, renderer.labelCount, 1);
                    if (renderer.selectedIndex != request.index) {
                        renderer.mainHandler.post(new ResultRunnable(renderer, request, 1));
                    }
                }
                if (renderer.pendingRequest == request) {
                    renderer.scheduleRetry(request);
                }
                return;
            }
            default: {
                var renderer = this.renderer;
                var snapshot = renderer.pendingRequest;
                // Nothing to do after release, while a fetch is in flight, or when the pending
                // request is not the one the last kind 0 pass placed.
                if (
                        renderer.released
                                || renderer.scheduled
                                || snapshot == null
                                || snapshot != renderer.lastRequest
                ) {
                    return;
                }
                // Waits until the request is 150 ms old, checking again later; a request at time
                // 1000 is served from 1150 on.
                if (SystemClock.uptimeMillis() < snapshot.time + 150L) {
                    renderer.scheduleRetry(snapshot);
                    return;
                }
                long tileKey = renderer.findUncachedKey(snapshot);
                if (tileKey < 0L) {
                    return;
                }
                // Set before submitting so further retries return early; reset if the executor
                // rejects the task, so a later retry can submit again.
                renderer.scheduled = true;
                try {
                    renderer.executor.execute(new TileFetchTask(
                            renderer,
                            snapshot,
                            tileKey
                    ));
                } catch (RejectedExecutionException rejected) {
                    renderer.scheduled = false;
                }
            }
        }
    }
}
