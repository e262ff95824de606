/*
 * Wraps the map's GL renderer so that a blurred, rounded backdrop is composited behind overlay
 * items after each map frame, and so that the map pass can be skipped when nothing has changed.
 * onSurfaceCreated and onSurfaceChanged reset the GL handles and sizes held in the shared
 * ShaderRenderer before passing the call on. onDrawFrame first tries a fast path that only redraws
 * the overlay. Otherwise it runs the wrapped renderer, collects each item's screen region, copies
 * those pixels into an atlas, blurs it with blurAtlas and draws the regions over the frame. The
 * request counter and state key recorded at the end of one frame gate the fast path on the next.
 */
package pw.gleb.hybrid;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class FrameRenderer implements GLSurfaceView.Renderer {
    public final MapGlView view;
    public final GLSurfaceView.Renderer renderer;
    /**
     * Request counter value from the last frame that asked for a follow-up render; -1 keeps the
     * fast path closed, and it is reset to -1 before every full render.
     */
    public long lastRequestCount;
    /**
     * State key from that same frame; it is compared by identity, so only the very same FrameKey
     * object matches.
     */
    public FrameKey lastKey;

    /**
     * lastRequestCount starts at -1 and lastKey at null, so the first frame always takes the full
     * path.
     */
    public FrameRenderer(MapGlView view, GLSurfaceView.Renderer renderer) {
        this.view = view;
        this.renderer = renderer;
        this.lastRequestCount = -1L;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new EGL context invalidates every GL object, so each handle and size is zeroed; zero
        // is what later code treats as not created, e.g. mainProgram == 0 makes the next composite
        // call initPrograms.
        ShaderRenderer context = this.view.map.glContext;
        context.requestedHeight = 0;
        context.requestedWidth = 0;
        context.blurHeight = 0;
        context.blurWidth = 0;
        context.blurFramebufferId = 0;
        context.mainProgram = 0;
        context.blurProgram = 0;
        context.blurTexture = 0;
        context.copyTexture = 0;
        ApertureRenderer snapshot = context.backdrop;
        // Dropping capturedOverlay means no backdrop snapshot from the old context is treated as
        // valid.
        snapshot.capturedOverlay = null;
        snapshot.textureHeight = 0;
        snapshot.textureWidth = 0;
        snapshot.copyHeight = 0;
        snapshot.copyWidth = 0;
        snapshot.cleanTextureId = 0;
        snapshot.textureId = 0;
        snapshot.programId = 0;
        // Clearing blurReady lets the composite be tried again after a setup failure in the
        // previous context had set it.
        context.blurReady = false;
        this.renderer.onSurfaceCreated(gl, config);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        ShaderRenderer context = this.view.map.glContext;
        // The region math scales overlay coordinates to this size; an earlier snapshot no longer
        // matches it, so capturedOverlay is cleared.
        context.requestedWidth = width;
        context.requestedHeight = height;
        context.backdrop.capturedOverlay = null;
        this.renderer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // Both values are read before rendering, so the frame is compared against, and later
        // recorded as, the state it actually started from.
        long requestCount = this.view.map.requestCounter.get();
        FrameKey key = this.view.map.stateRef.get();
        // Same request and state as the last composite: try to reuse it.
        if (key != TileManager.EMPTY_STATE && this.lastRequestCount == requestCount && this.lastKey == key
                && this.view.map.renderMode <= 2 && this.view.map.pendingBackdropCapture.get() == null) {
            TileManager map = this.view.map;
            // Any nonzero result counts as an overlay-only frame and ends it; 0 falls through to
            // the full render.
            int result = map.glContext.drawOverlay(map.overlay);
            if (result != 0) {
                this.view.map.overlayOnlyFrames += 1L;
                if (result == 2) {
                    // The uncounted request leaves requestCounter unchanged, so the next frame can
                    // take this path again.
                    MapGlView.superRequestRender(this.view);
                    return;
                }
                return;
            }
        }

        // Clearing lastRequestCount keeps the fast path closed unless this frame ends by recording
        // a new value at the bottom.
        this.lastRequestCount = -1L;
        // fetchAllowed is cleared before the wrapped renderer runs, so the composite below only
        // happens if that renderer sets it again during this frame.
        this.view.map.fetchAllowed = false;
        this.renderer.onDrawFrame(gl);
        TileManager map = this.view.map;
        if (map.fetchAllowed && map.stateRef.get() != TileManager.EMPTY_STATE) {
            // getAndSet hands the capture to exactly one frame; it is queued as a PostRunnable in
            // mode 1 and this frame skips the composite.
            Runnable pending = (Runnable) map.pendingBackdropCapture.getAndSet(null);
            if (pending != null) {
                map.mapView.queueEvent(new PostRunnable(map, pending, 1));
                return;
            }
            int renderMode = map.renderMode;
            MarkerGroup overlay = map.overlay;
            if (renderMode <= 2 && overlay != null) {
                int overlayWidth = overlay.width;
                // The composite only runs when the overlay's size equals the map viewport, since
                // scaleX and scaleY below map overlay units onto the whole surface.
                if (overlayWidth == map.viewportWidth) {
                    int overlayHeight = overlay.height;
                    if (overlayHeight == map.viewportHeight) {
                        ShaderRenderer context = map.glContext;
                        int[] regionHeights = context.regionHeights;
                        int[] regions = context.regions;
                        GlStateSnapshot saved = context.savedState;
                        ApertureRenderer snapshot = context.backdrop;
                        // Any earlier capture is invalidated before this frame decides whether to
                        // take a new one.
                        snapshot.capturedOverlay = null;
                        boolean animating;
                        // Both labelled blocks exit to the final drawOverlay call; a failed
                        // composite leaves through done after forcing animating to false.
                        done: {
                            drawn: {
                                // In this class blurReady is set true when program or target setup
                                // fails, and then the whole region pass is skipped until
                                // onSurfaceCreated clears it.
                                if (!context.blurReady) {
                                    Marker[] items = overlay.items;
                                    FadeCurve transition = overlay.anchor;
                                    if (overlayWidth > 0 && overlayHeight > 0
                                            && (context.requestedWidth > 0 && context.requestedHeight > 0 && items.length != 0)) {
                                        long now = SystemClock.uptimeMillis();
                                        int[] regionWidths = context.regionWidths;
                                        // Example: a 1080×2400 surface over a 360×800 overlay
                                        // gives scaleX = scaleY = 3; scale, the smaller of the
                                        // two, is used only for the corner radius.
                                        double scaleX = (double) context.requestedWidth / overlayWidth;
                                        double scaleY = (double) context.requestedHeight / overlayHeight;
                                        double scale = Math.min(scaleX, scaleY);
                                        // minX is the leftmost x among items that have a
                                        // transition; showing items slide their clip edge from
                                        // their own startX toward it.
                                        float minX = Float.POSITIVE_INFINITY;
                                        for (Marker item : items) {
                                            if (item != null && item.transition != null) {
                                                minX = Math.min(minX, item.x);
                                            }
                                        }
                                        // Region state is rebuilt from scratch each frame;
                                        // regionCount advances by 6 per region, so index = offset
                                        // / 6 addresses the per-region arrays.
                                        context.atlasWidth = 0;
                                        context.regionCount = 0;
                                        context.animating = false;
                                        long totalArea = 0L;
                                        // Collect the screen regions behind every visible item.
                                        for (Marker item : items) {
                                            if (item != null) {
                                                float radius = item.cornerRadius;
                                                float y = item.y;
                                                float x = item.x;
                                                FadeCurve itemTransition = item.transition;
                                                float height = item.height;
                                                float width = item.width;
                                                int edges = item.edgeFlags;
                                                // Items with a non-finite coordinate, size or
                                                // radius, or a non-positive size, are skipped;
                                                // summing the five values makes NaN or infinity in
                                                // any of them show up as a non-finite sum.
                                                if (Float.isFinite(x + y + width + height + radius) && !(width <= 0.0F)
                                                        && !(height <= 0.0F)) {
                                                    double itemX = x;
                                                    double itemY = y;
                                                    double clipX;
                                                    if (itemTransition != null) {
                                                        float progress = itemTransition.easedProgressAt(now);
                                                        // animating is raised before the zero-progress skip,
                                                        // so an item that has not appeared yet still keeps
                                                        // frames coming.
                                                        context.animating |= now < itemTransition.startTime + itemTransition.durationMs;
                                                        if (itemTransition.showing) {
                                                            // A showing item at progress 0 contributes no
                                                            // region; at progress 1, for hiding items and for
                                                            // items without a transition, no left clip applies.
                                                            if (progress == 0.0F) {
                                                                continue;
                                                            }
                                                            if (progress < 1.0F) {
                                                                float startX = item.startX;
                                                                // Example: startX 200, minX 40 and progress 0.25
                                                                // give clipX = (40 - 200) * 0.25 + 200 = 160 overlay
                                                                // units, later scaled and used to cut the region's
                                                                // left edge.
                                                                clipX = (minX - startX) * progress + startX;
                                                            } else {
                                                                clipX = Double.NEGATIVE_INFINITY;
                                                            }
                                                        } else {
                                                            clipX = Double.NEGATIVE_INFINITY;
                                                        }
                                                    } else {
                                                        clipX = Double.NEGATIVE_INFINITY;
                                                    }
                                                    // GL window coordinates start at the bottom, so y is
                                                    // flipped: with surface height 2400, scaleY 3, y 100
                                                    // and height 50, glBottom = 2400 - 450 = 1950 and
                                                    // glTop = 2100.
                                                    double glLeft = itemX * scaleX;
                                                    double itemWidth = width;
                                                    double glRight = (itemX + itemWidth) * scaleX;
                                                    double surfaceHeight = context.requestedHeight;
                                                    double itemHeight = height;
                                                    double glBottom = surfaceHeight - (itemY + itemHeight) * scaleY;
                                                    double glTop = surfaceHeight - itemY * scaleY;
                                                    int rawLeft;
                                                    // edgeFlags bits 8, 2, 4 and 1 select the left,
                                                    // right, bottom and top edges; a set bit rounds that
                                                    // edge to the nearest pixel, a clear bit widens it
                                                    // outward by one more pixel, and each edge is then
                                                    // clamped to the surface. Example: glLeft 30.4 gives
                                                    // 30 with bit 8 set and floor(30.4) - 1 = 29
                                                    // without.
                                                    if ((edges & 8) != 0) {
                                                        rawLeft = (int) Math.ceil(glLeft - 0.5);
                                                    } else {
                                                        rawLeft = (int) Math.floor(glLeft) - 1;
                                                    }
                                                    int clipLeft = Math.max(0, rawLeft);
                                                    int rawRight;
                                                    if ((edges & 2) != 0) {
                                                        rawRight = (int) Math.ceil(glRight - 0.5);
                                                    } else {
                                                        rawRight = (int) Math.ceil(glRight) + 1;
                                                    }
                                                    int clipRight = Math.min(context.requestedWidth, rawRight);
                                                    int rawBottom;
                                                    if ((edges & 4) != 0) {
                                                        rawBottom = (int) Math.floor(glBottom + 0.5);
                                                    } else {
                                                        rawBottom = (int) Math.floor(glBottom) - 1;
                                                    }
                                                    int clipBottom = Math.max(0, rawBottom);
                                                    int rawTop;
                                                    if ((edges & 1) != 0) {
                                                        rawTop = (int) Math.floor(glTop + 0.5);
                                                    } else {
                                                        rawTop = (int) Math.ceil(glTop) + 1;
                                                    }
                                                    int clipTop = Math.min(context.requestedHeight, rawTop);
                                                    if (clipX != Double.NEGATIVE_INFINITY) {
                                                        // The sliding clip can only narrow the region from
                                                        // the left, and it is rounded to the nearest pixel
                                                        // like a flagged edge.
                                                        clipLeft = Math.max(clipLeft, (int) Math.ceil(clipX * scaleX - 0.5));
                                                    }
                                                    // Regions that are empty after clipping are dropped,
                                                    // so regionCount can be smaller than six times the
                                                    // item count.
                                                    if (clipLeft < clipRight && clipBottom < clipTop) {
                                                        int offset = context.regionCount;
                                                        int index = offset / 6;
                                                        // regionSettled marks items whose transition is
                                                        // hiding rather than showing.
                                                        context.regionSettled[index] = itemTransition != null && !itemTransition.showing;
                                                        int boundsOffset = index * 4;
                                                        // regionBounds keeps the unpadded clip rectangle,
                                                        // four ints per region.
                                                        int[] bounds = context.regionBounds;
                                                        bounds[boundsOffset] = clipLeft;
                                                        bounds[boundsOffset + 1] = clipBottom;
                                                        bounds[boundsOffset + 2] = clipRight;
                                                        bounds[boundsOffset + 3] = clipTop;
                                                        // The copy source is padded by 16 pixels on every
                                                        // side, its origin rounded down to an even pixel and
                                                        // clamped at 0. Example: clipLeft 30 gives 14;
                                                        // clipLeft 5 gives -11 & ~1 = -12 and then 0.
                                                        clipLeft -= 16;
                                                        // regions holds six ints per region: source x,
                                                        // source y, copy width, copy height, then atlas x
                                                        // and atlas y, which the packing loop fills in.
                                                        regions[offset] = Math.max(0, clipLeft & ~1);
                                                        int nextOffset = context.regionCount + 1;
                                                        clipBottom -= 16;
                                                        regions[nextOffset] = Math.max(0, clipBottom & ~1);
                                                        // Width and height run from the even origin to the
                                                        // padded far edge, capped at the surface size.
                                                        int copyWidth = Math.min(context.requestedWidth, clipRight + 16)
                                                                - regions[context.regionCount];
                                                        clipTop += 16;
                                                        int paddedTop = Math.min(context.requestedHeight, clipTop);
                                                        int current = context.regionCount;
                                                        int copyHeight = paddedTop - regions[current + 1];
                                                        regions[current + 2] = copyWidth;
                                                        regions[current + 3] = copyHeight;
                                                        // totalArea sums the copied pixels of all regions
                                                        // and decides whether the composite runs at all.
                                                        totalArea = (long) copyHeight * copyWidth + totalArea;
                                                        // The atlas slot is at least the copy size and at
                                                        // least the item's scaled size plus 36, then rounded
                                                        // up to even because + binds tighter than &: 101
                                                        // becomes 102, 100 stays 100.
                                                        regionWidths[index] = Math.max(copyWidth,
                                                                Math.min(context.requestedWidth, (int) Math.ceil(itemWidth * scaleX) + 36)) + 1 & ~1;
                                                        regionHeights[index] = Math.max(copyHeight,
                                                                Math.min(context.requestedHeight, (int) Math.ceil(itemHeight * scaleY) + 36)) + 1 & ~1;
                                                        // atlasWidth becomes the widest slot, which is the
                                                        // row width the packer uses.
                                                        context.atlasWidth = Math.max(context.atlasWidth, regionWidths[index]);
                                                        int rectOffset = index * 5;
                                                        float[] rects = context.regionRects;
                                                        // regionRects keeps five floats per region: the
                                                        // unrounded GL rectangle and its corner radius.
                                                        rects[rectOffset] = (float) glLeft;
                                                        rects[rectOffset + 1] = (float) glBottom;
                                                        rects[rectOffset + 2] = (float) glRight;
                                                        rects[rectOffset + 3] = (float) glTop;
                                                        // The radius is scaled and clamped between 0 and
                                                        // half the shorter side; e.g. radius 20 at scale 3
                                                        // on a rectangle 40 pixels tall gives 20, not 60.
                                                        rects[rectOffset + 4] = (float) Math.max(0.0,
                                                                Math.min(radius * scale, Math.min(glRight - glLeft, glTop - glBottom) * 0.5));
                                                        context.regionColors[index] = item.color;
                                                        context.regionFlags[index] = edges;
                                                        context.regionCount += 6;
                                                    }
                                                }
                                            }
                                        }
                                        // The composite needs at least one region and a copied
                                        // area of at most min(786432, W * H / 4); for a 1080×2400
                                        // surface that limit is 648000 pixels.
                                        if (context.regionCount != 0
                                                && totalArea <= Math.min(786432L, (long) context.requestedWidth * context.requestedHeight / 4L)) {
                                            // Pack the regions row by row into the atlas.
                                            int rowTop = 0;
                                            int rowHeight = 0;
                                            int rowX = 0;
                                            for (int offset = 0; offset < context.regionCount; offset += 6) {
                                                int index = offset / 6;
                                                // Shelf packing in region order: a slot that would
                                                // pass atlasWidth starts a new row below the tallest
                                                // slot so far. Example: widths 100, 80, 60 with
                                                // atlasWidth 100 put 100 at x 0, 80 on a second row,
                                                // and 60 on a third because 80 + 60 > 100.
                                                if (regionWidths[index] + rowX > context.atlasWidth) {
                                                    rowTop += rowHeight;
                                                    rowHeight = 0;
                                                    rowX = 0;
                                                }
                                                regions[offset + 4] = rowX;
                                                regions[offset + 5] = rowTop;
                                                rowX += regionWidths[index];
                                                rowHeight = Math.max(rowHeight, regionHeights[index]);
                                            }
                                            int atlasHeight = context.atlasHeight = rowTop + rowHeight;
                                            // The atlas is limited to 1048576 texels, the area of
                                            // 1024 by 1024.
                                            if ((long) context.atlasWidth * atlasHeight <= 1048576L) {
                                                // GL_FRAMEBUFFER_BINDING reads 0 only while the
                                                // default framebuffer is bound, so the composite is
                                                // skipped whenever another framebuffer is bound.
                                                if (saved.getInteger(36006) == 0) {
                                                    // Save the GL state that is changed below.
                                                    saved.activeTexture = saved.getInteger(34016);
                                                    // Texture bindings are per unit, so unit 1 is made
                                                    // active to read its binding, and unit 0 is left
                                                    // active for the reads and copies after it.
                                                    GLES20.glActiveTexture(33985);
                                                    saved.texture1 = saved.getInteger(32873);
                                                    GLES20.glActiveTexture(33984);
                                                    saved.texture0 = saved.getInteger(32873);
                                                    saved.program = saved.getInteger(35725);
                                                    saved.srcRgb = saved.getInteger(32969);
                                                    saved.dstRgb = saved.getInteger(32968);
                                                    saved.srcAlpha = saved.getInteger(32971);
                                                    saved.dstAlpha = saved.getInteger(32970);
                                                    saved.equationRgb = saved.getInteger(32777);
                                                    saved.equationAlpha = saved.getInteger(34877);
                                                    GLES20.glGetIntegerv(3088, saved.scissorBox, 0);
                                                    GLES20.glGetIntegerv(2978, saved.viewport, 0);
                                                    GLES20.glGetBooleanv(3107, saved.colorMask, 0);
                                                    saved.depthTest = GLES20.glIsEnabled(2929);
                                                    saved.stencilTest = GLES20.glIsEnabled(2960);
                                                    saved.blend = GLES20.glIsEnabled(3042);
                                                    saved.scissorTest = GLES20.glIsEnabled(3089);
                                                    restore: {
                                                        // Every exit from this block, including an
                                                        // exception, goes through saved.restore(); a break
                                                        // out of restore leads to animating being set to
                                                        // false.
                                                        try {
                                                            // initPrograms runs only while mainProgram is still
                                                            // 0, so once per context; if it or prepareTargets
                                                            // fails, blurReady is set and later frames skip the
                                                            // pass.
                                                            if (context.mainProgram == 0 && !context.initPrograms()) {
                                                                context.blurReady = true;
                                                                break restore;
                                                            }
                                                            int captureBackdrop;
                                                            // A backdrop snapshot is taken only while the
                                                            // overlay's own transition is still running and
                                                            // snapshot.draw returns true for these sizes.
                                                            if (transition != null && now < transition.startTime + transition.durationMs
                                                                    && snapshot.draw(overlay, context.requestedWidth, context.requestedHeight,
                                                                            context.maxTextureSize)) {
                                                                captureBackdrop = 1;
                                                            } else {
                                                                captureBackdrop = 0;
                                                            }
                                                            if (!context.prepareTargets()) {
                                                                context.blurReady = true;
                                                                break restore;
                                                            }
                                                            // Each region's source rectangle is copied out of
                                                            // the current framebuffer into the bound 2D texture
                                                            // at its packed atlas position.
                                                            for (int offset = 0; offset < context.regionCount; offset += 6) {
                                                                GLES20.glCopyTexSubImage2D(3553, 0, regions[offset + 4],
                                                                        regions[offset + 5], regions[offset], regions[offset + 1],
                                                                        regions[offset + 2], regions[offset + 3]);
                                                            }
                                                            // A GL error after the copies or after blurAtlas
                                                            // abandons the composite, and the finally block
                                                            // still restores state.
                                                            if (GLES20.glGetError() != 0) {
                                                                break restore;
                                                            }
                                                            // Depth and stencil tests are turned off, all color
                                                            // channels made writable and the scissor test
                                                            // enabled for the blur and region draws.
                                                            GLES20.glDisable(2929);
                                                            GLES20.glDisable(2960);
                                                            GLES20.glColorMask(true, true, true, true);
                                                            GLES20.glEnable(3089);
                                                            context.blurAtlas();
                                                            if (GLES20.glGetError() != 0) {
                                                                break restore;
                                                            }
                                                            // The regions are drawn onto the default framebuffer
                                                            // using the viewport that was current before the
                                                            // pass.
                                                            GLES20.glBindFramebuffer(36160, 0);
                                                            int[] viewport = saved.viewport;
                                                            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                                                            GLES20.glActiveTexture(33985);
                                                            GLES20.glBindTexture(3553, context.blurTexture);
                                                            GLES20.glUseProgram(context.mainProgram);
                                                            int offset = 0;
                                                            // The source sampler reads texture unit 0 and the
                                                            // blurred atlas is bound to unit 1.
                                                            GLES20.glUniform1i(context.sourceSamplerUniform, 0);
                                                            GLES20.glUniform1i(context.blurSamplerUniform, 1);
                                                            GLES20.glUniform1i(context.darkThemeUniform, overlay.darkTheme ? 1 : 0);
                                                            GLES20.glUniform2f(context.viewportSizeUniform, context.requestedWidth,
                                                                    context.requestedHeight);
                                                            GLES20.glUniform2f(context.texelSizeUniform, 1.0F / context.blurWidth,
                                                                    1.0F / context.blurHeight);
                                                            // Premultiplied-alpha over blending: source times
                                                            // one plus destination times one minus source alpha,
                                                            // added, for both color and alpha.
                                                            GLES20.glEnable(3042);
                                                            GLES20.glBlendEquationSeparate(32774, 32774);
                                                            GLES20.glBlendFuncSeparate(1, 771, 1, 771);
                                                            float fade;
                                                            // A frame that captures a backdrop is drawn at full
                                                            // strength; otherwise a running overlay transition
                                                            // sets fadeAlpha from progressAt.
                                                            if (transition != null && captureBackdrop == 0) {
                                                                fade = transition.progressAt(now);
                                                            } else {
                                                                fade = 1.0F;
                                                            }
                                                            context.fadeAlpha = fade;
                                                            // While fading, offsetX moves from overlay.left
                                                            // toward overlay.right by eased progress, in surface
                                                            // pixels, and offsetY follows (1 - a) * 1.65a of the
                                                            // overlay height, which is 0 at both ends and 0.4125
                                                            // of it at a = 0.5.
                                                            if (fade < 1.0F) {
                                                                float progress = transition.easedProgressAt(now);
                                                                float startX = overlay.left;
                                                                context.offsetX = ((overlay.right - startX) * progress + startX)
                                                                        * context.requestedWidth / overlayWidth;
                                                                float alpha = context.fadeAlpha;
                                                                context.offsetY = (overlay.bottom - overlay.top)
                                                                        * ((1.0F - alpha) * (1.65F * alpha)) * context.requestedHeight
                                                                        / overlayHeight;
                                                            }
                                                            for (; offset < context.regionCount; offset += 6) {
                                                                context.drawRegion(offset);
                                                            }
                                                            // After the regions are drawn, the frame is copied
                                                            // into the snapshot texture from the origin;
                                                            // capturedOverlay is set only if that copy raised no
                                                            // GL error.
                                                            if (captureBackdrop != 0) {
                                                                GLES20.glActiveTexture(33984);
                                                                GLES20.glBindTexture(3553, snapshot.textureId);
                                                                GLES20.glCopyTexSubImage2D(3553, 0, 0, 0, 0, 0, snapshot.copyWidth,
                                                                        snapshot.copyHeight);
                                                                if (GLES20.glGetError() == 0) {
                                                                    snapshot.capturedOverlay = overlay;
                                                                }
                                                            }
                                                            // animating tells whether any item transition is
                                                            // still running, which decides below whether another
                                                            // frame is requested.
                                                            animating = context.animating;
                                                        } finally {
                                                            saved.restore();
                                                        }
                                                        break drawn;
                                                    }
                                                }
                                                animating = false;
                                                break done;
                                            }
                                        }
                                        // With no regions but a running transition, e.g. every
                                        // showing item still at progress 0, frames keep coming;
                                        // with regions that exceeded a size limit, animating is
                                        // false.
                                        if (context.animating && context.regionCount == 0) {
                                            animating = true;
                                        } else {
                                            animating = false;
                                        }
                                    } else {
                                        animating = false;
                                    }
                                } else {
                                    animating = false;
                                }
                            }
                        }
                        // The overlay is drawn after the composite; result 2, or result 0 while
                        // animating, records this frame's counter and key and requests an
                        // uncounted render, which opens the fast path for the next frame.
                        int result = map.glContext.drawOverlay(overlay);
                        if (result == 2 || result == 0 && animating) {
                            this.lastRequestCount = requestCount;
                            this.lastKey = key;
                            MapGlView.superRequestRender(this.view);
                        }
                    }
                }
            }
        }
    }
}
