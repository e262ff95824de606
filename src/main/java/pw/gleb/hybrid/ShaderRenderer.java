/*
 * Runs as a fixed call sequence on the GL thread: initPrograms once a context exists, then per
 * frame prepareTargets after atlasWidth and atlasHeight are set, the caller's copies into
 * copyTexture, blurAtlas, and drawRegion for each region. The parallel region arrays are the
 * shared state, indexed by offset / 6: regions holds six ints per region (screen x and y, copied
 * width and height, atlas x and y), regionBounds four, regionRects five, the rest one. drawOverlay
 * stands apart: it saves GL state, replays the backdrop program and restores the state in a
 * finally block.
 */
package pw.gleb.hybrid;

import android.opengl.GLES20;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL compositor for the frosted panels behind overlay items. FrameRenderer packs the screen regions
 * behind the items into an atlas (copyTexture), blurAtlas blurs it at half size into blurTexture,
 * and drawRegion draws each region back as a tinted rounded rectangle. drawOverlay replays the
 * backdrop snapshot (backdrop) while the overlay's reveal runs, without redrawing the map.
 */
public final class ShaderRenderer {
    static final String VERTEX = "attribute vec2 pos;void main(){gl_Position=vec4(pos,0.,1.);}";
    /**
     * Half-size box blur: each output pixel reaches atlas coordinates as gl_FragCoord * 2 * texel,
     * then averages a 7 by 7 grid of taps spaced 3 atlas texels apart, 9 texels each way. clampBox
     * keeps every tap inside the current slot, so neighbouring slots never bleed in.
     */
    static final String BLUR = "precision highp float;uniform sampler2D source;uniform vec2 texel;uniform vec4 clampBox;"
            + "void main(){vec2 uv=gl_FragCoord.xy*2.*texel;vec4 c=vec4(0.);for(int i=-3;i<=3;i++)for(int j=-3;j<=3;j++)"
            + "c+=texture2D(source,clamp(uv+vec2(float(i),float(j))*3.*texel,clampBox.xy,clampBox.zw));gl_FragColor=c/49.;}";
    /**
     * s is the signed distance to the rect rounded by shape.x, negative inside; alpha clamp(0.5 -
     * s) gives a one-pixel antialiased edge scaled by shape.y. Colour is the blur with up to 25%
     * of the sharp source within 3 px of the edge, tinted toward black (dark == 1) or white by 0.2
     * + 0.5 * shape.z. When shape.w > 0, alpha drops right of x = map.z + map.w * (1 - v*v), a
     * line bulging most at the vertical centre. Output is premultiplied.
     */
    static final String MAIN = "precision highp float;uniform sampler2D source,blur;uniform int dark;uniform vec2 viewport,texel;"
            + "uniform vec4 rect,shape,map;void main(){vec2 p=gl_FragCoord.xy;vec2 uv=(p+map.xy)*.5*texel;"
            + "vec2 c=(rect.xy+rect.zw)*.5;vec2 h=(rect.zw-rect.xy)*.5;vec2 q=abs(p-c)-h+shape.x;"
            + "float s=length(max(q,0.))+min(max(q.x,q.y),0.)-shape.x;"
            + "vec3 col=mix(texture2D(blur,uv).rgb,texture2D(source,uv).rgb,.25*smoothstep(-3.,0.,s));"
            + "col=mix(col,dark==1?vec3(0.):vec3(1.),.2+.5*shape.z);float a=clamp(.5-s,0.,1.)*shape.y;"
            + "if(shape.w>0.){float v=(p.y-c.y)/max(1.,h.y);a*=smoothstep(-.8,.8,map.z+map.w*(1.-v*v)-p.x);}"
            + "gl_FragColor=vec4(col,1.)*a;}";
    /**
     * Four clip-space corners as a triangle strip; put leaves the position at 8, so drawQuad must
     * rewind before each draw.
     */
    static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});

    /**
     * GL names and locations stay 0 until initPrograms and prepareTargets create them, and
     * prepareTargets treats 0 as not created. regionCount counts used ints in regions, six per
     * region.
     */
    public int requestedWidth, requestedHeight, blurWidth, blurHeight, blurFramebufferId, mainProgram, blurProgram,
            blurTexture, copyTexture, atlasWidth, atlasHeight, regionCount, maxTextureSize, sourceSamplerUniform,
            blurSamplerUniform, darkThemeUniform, viewportSizeUniform, texelSizeUniform;
    public boolean blurReady, animating;
    public float fadeAlpha, offsetX, offsetY;
    public final ApertureRenderer backdrop = new ApertureRenderer();
    public final GlStateSnapshot savedState = new GlStateSnapshot();
    // 16 regions at most, as MarkerGroup keeps at most 16 items.
    public final int[] regions = new int[96], regionBounds = new int[64], regionWidths = new int[16],
            regionHeights = new int[16], regionColors = new int[16], regionFlags = new int[16];
    /**
     * Five floats per region: min x, min y, max x, max y in window coordinates, then the corner
     * radius; regionBounds holds left, bottom, right, top for the scissor.
     */
    public final float[] regionRects = new float[80];
    public final boolean[] regionSettled = new boolean[16];
    final int[] scratch = new int[1];
    int copyTextureWidth, copyTextureHeight, rectUniform, shapeUniform, mapUniform, blurSource, blurTexel, blurClamp;

    /** Returns the compiled shader, or 0 when it does not compile. */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) return 0;
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    static int linkProgram(String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = vertex == 0 || fragment == 0 ? 0 : GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glBindAttribLocation(program, 0, "pos");
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        if (vertex != 0) GLES20.glDeleteShader(vertex);
        if (fragment != 0) GLES20.glDeleteShader(fragment);
        return program;
    }

    public final boolean initPrograms() {
        // prepareTargets rejects any atlas larger than this limit, so until this runs it is 0 and
        // every nonempty atlas fails.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, scratch, 0);
        maxTextureSize = scratch[0];
        blurProgram = linkProgram(BLUR);
        mainProgram = blurProgram == 0 ? 0 : linkProgram(MAIN);
        if (mainProgram == 0) return false;
        blurSource = GLES20.glGetUniformLocation(blurProgram, "source");
        blurTexel = GLES20.glGetUniformLocation(blurProgram, "texel");
        blurClamp = GLES20.glGetUniformLocation(blurProgram, "clampBox");
        sourceSamplerUniform = GLES20.glGetUniformLocation(mainProgram, "source");
        blurSamplerUniform = GLES20.glGetUniformLocation(mainProgram, "blur");
        darkThemeUniform = GLES20.glGetUniformLocation(mainProgram, "dark");
        viewportSizeUniform = GLES20.glGetUniformLocation(mainProgram, "viewport");
        texelSizeUniform = GLES20.glGetUniformLocation(mainProgram, "texel");
        rectUniform = GLES20.glGetUniformLocation(mainProgram, "rect");
        shapeUniform = GLES20.glGetUniformLocation(mainProgram, "shape");
        mapUniform = GLES20.glGetUniformLocation(mainProgram, "map");
        return true;
    }

    /**
     * Linear filtering without mipmaps and clamp-to-edge wrapping, which GLES 2.0 requires for
     * non-power-of-two sizes such as an arbitrary atlas.
     */
    int createTexture() {
        GLES20.glGenTextures(1, scratch, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scratch[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return scratch[0];
    }

    /**
     * Sizes the atlas, the half-size blur texture and its framebuffer. Leaves the default
     * framebuffer bound and the atlas bound on unit 0, ready for the region copies.
     */
    public final boolean prepareTargets() {
        if (atlasWidth > maxTextureSize || atlasHeight > maxTextureSize) return false;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Half size rounded up: a 101 x 50 atlas gives a 51 x 25 blur texture, so an odd last
        // column still has a target pixel.
        int width = (atlasWidth + 1) / 2, height = (atlasHeight + 1) / 2;
        if (blurTexture == 0) {
            blurTexture = createTexture();
            blurWidth = 0;
        }
        if (blurWidth != width || blurHeight != height) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            blurWidth = width;
            blurHeight = height;
        }
        if (blurFramebufferId == 0) {
            GLES20.glGenFramebuffers(1, scratch, 0);
            blurFramebufferId = scratch[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    blurTexture, 0);
            boolean complete = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (!complete) return false;
        }
        if (copyTexture == 0) {
            copyTexture = createTexture();
            copyTextureWidth = 0;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, copyTexture);
        if (copyTextureWidth != atlasWidth || copyTextureHeight != atlasHeight) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, atlasWidth, atlasHeight, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            copyTextureWidth = atlasWidth;
            copyTextureHeight = atlasHeight;
        }
        return true;
    }

    /** Blurs each atlas slot into blurTexture, sampling only the copied part of the slot. */
    public final void blurAtlas() {
        // Blending is off so each slot replaces the previous frame's pixels; this leaves the blur
        // framebuffer and viewport bound for the caller to reset.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebufferId);
        GLES20.glViewport(0, 0, blurWidth, blurHeight);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(blurProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, copyTexture);
        GLES20.glUniform1i(blurSource, 0);
        GLES20.glUniform2f(blurTexel, 1f / atlasWidth, 1f / atlasHeight);
        for (int offset = 0; offset < regionCount; offset += 6) {
            int index = offset / 6, x = regions[offset + 4], y = regions[offset + 5];
            // Example: a slot at atlas x 40 and 25 wide writes blur pixels 20 to 32. glScissor
            // clips only while GL_SCISSOR_TEST is enabled, which this method leaves to the caller.
            GLES20.glScissor(x / 2, y / 2, (regionWidths[index] + 1) / 2, (regionHeights[index] + 1) / 2);
            // The copied part inset by half a texel, so linear filtering at the border never reads
            // a neighbour: x 40, copied width 25, atlas 200 gives 40.5/200 to 64.5/200.
            GLES20.glUniform4f(blurClamp, (x + 0.5f) / atlasWidth, (y + 0.5f) / atlasHeight,
                    (x + regions[offset + 2] - 0.5f) / atlasWidth, (y + regions[offset + 3] - 0.5f) / atlasHeight);
            drawQuad();
        }
    }

    /**
     * Draws one region with the main program. An edge whose flag is set is pushed out past the
     * scissor, so it ends square at the region bounds. Unsettled regions fade and follow the sweep
     * edge at offsetX, bulging by offsetY, while fadeAlpha is below 1.
     */
    public final void drawRegion(int offset) {
        // Only rect, shape and map are set here, so mainProgram must already be in use with its
        // samplers, dark, viewport and texel set.
        int index = offset / 6, bounds = index * 4, rect = index * 5, flags = regionFlags[index];
        GLES20.glScissor(regionBounds[bounds], regionBounds[bounds + 1], regionBounds[bounds + 2] - regionBounds[bounds],
                regionBounds[bounds + 3] - regionBounds[bounds + 1]);
        // pad exceeds the radius by 2 px so a pushed edge and its rounded corners fall outside the
        // scissor; radius 12 moves it 14 px.
        float radius = regionRects[rect + 4], pad = radius + 2f;
        // Bit 8 moves the left edge, 4 the bottom (lower y), 2 the right, 1 the top; flags 10
        // squares both sides and keeps top and bottom rounded.
        GLES20.glUniform4f(rectUniform, regionRects[rect] - ((flags & 8) != 0 ? pad : 0f),
                regionRects[rect + 1] - ((flags & 4) != 0 ? pad : 0f), regionRects[rect + 2] + ((flags & 2) != 0 ? pad : 0f),
                regionRects[rect + 3] + ((flags & 1) != 0 ? pad : 0f));
        boolean fading = fadeAlpha < 1f && !regionSettled[index];
        // A colour value of 15 gives shape.z 1 and a 0.7 tint mix; 0 gives 0.2.
        GLES20.glUniform4f(shapeUniform, radius, fading ? fadeAlpha : 1f, regionColors[index] / 15f, fading ? 1f : 0f);
        // map.xy is atlas position minus screen position, which the shader adds to gl_FragCoord to
        // find the copied pixels.
        GLES20.glUniform4f(mapUniform, regions[offset + 4] - regions[offset], regions[offset + 5] - regions[offset + 1],
                offsetX, offsetY);
        drawQuad();
    }

    /**
     * Replays the backdrop snapshot with the aperture sweep of the overlay's anchor. 0: no snapshot
     * for this overlay, so a full render is needed; 2: the sweep still runs; 1: drawn, done.
     */
    public final int drawOverlay(MarkerGroup overlay) {
        ApertureRenderer snapshot = backdrop;
        FadeCurve anchor = overlay == null ? null : overlay.anchor;
        // Returns 0 before touching GL state, so a caller can fall back to a full render.
        if (anchor == null || snapshot.capturedOverlay != overlay || snapshot.programId <= 0) return 0;
        long now = SystemClock.uptimeMillis();
        GlStateSnapshot saved = savedState;
        saved.activeTexture = saved.getInteger(GLES20.GL_ACTIVE_TEXTURE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        saved.texture1 = saved.getInteger(GLES20.GL_TEXTURE_BINDING_2D);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        saved.texture0 = saved.getInteger(GLES20.GL_TEXTURE_BINDING_2D);
        saved.program = saved.getInteger(GLES20.GL_CURRENT_PROGRAM);
        saved.srcRgb = saved.getInteger(GLES20.GL_BLEND_SRC_RGB);
        saved.dstRgb = saved.getInteger(GLES20.GL_BLEND_DST_RGB);
        saved.srcAlpha = saved.getInteger(GLES20.GL_BLEND_SRC_ALPHA);
        saved.dstAlpha = saved.getInteger(GLES20.GL_BLEND_DST_ALPHA);
        saved.equationRgb = saved.getInteger(GLES20.GL_BLEND_EQUATION_RGB);
        saved.equationAlpha = saved.getInteger(GLES20.GL_BLEND_EQUATION_ALPHA);
        GLES20.glGetIntegerv(GLES20.GL_SCISSOR_BOX, saved.scissorBox, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, saved.viewport, 0);
        GLES20.glGetBooleanv(GLES20.GL_COLOR_WRITEMASK, saved.colorMask, 0);
        saved.depthTest = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
        saved.stencilTest = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST);
        saved.blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        saved.scissorTest = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
        try {
            // Blending, scissor, depth and stencil are off so the replay overwrites every pixel of
            // the snapshot's size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, snapshot.textureWidth, snapshot.textureHeight);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            GLES20.glColorMask(true, true, true, true);
            GLES20.glUseProgram(snapshot.programId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, snapshot.cleanTextureId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, snapshot.textureId);
            GLES20.glUniform1i(snapshot.fixedFrameLocation, 0);
            GLES20.glUniform1i(snapshot.cleanRowLocation, 1);
            GLES20.glUniform4f(snapshot.regionLocation, snapshot.copyX, snapshot.copyY, snapshot.copyWidth,
                    snapshot.copyHeight);
            // The edge sweeps from the right bound to the left one, uncovering the panels.
            float progress = anchor.easedProgressAt(now);
            // Example: left 100, right 500 and eased progress 0.25 put the edge at 400; progress 1
            // reaches left.
            GLES20.glUniform4f(snapshot.apertureLocation, snapshot.right - (snapshot.right - snapshot.left) * progress,
                    snapshot.apertureSize * 0.25f, progress, snapshot.centerY);
            drawQuad();
        } finally {
            saved.restore();
        }
        // The same timestamp as the sweep decides the result, so a 2 always means a frame that is
        // not yet final.
        return now < anchor.startTime + anchor.durationMs ? 2 : 1;
    }

    /** Full-viewport quad on attribute 0 from client memory; the array buffer binding is kept. */
    void drawQuad() {
        // Client-memory vertex pointers need no array buffer bound, so the current binding is
        // saved, cleared and restored; attribute 0 matches the binding made before linking.
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, scratch, 0);
        int buffer = scratch[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnableVertexAttribArray(0);
        QUAD.position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
    }
}
