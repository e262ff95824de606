/*
 * Copies a screen region into a texture so a shader can blend it back over the current frame
 * inside a curved aperture. draw builds the shader program once, maps the aperture marker's
 * rectangle from its own coordinate space into framebuffer pixels, and copies that rectangle plus
 * a two-pixel margin from the current framebuffer into a second texture. The program id, texture
 * ids and texture sizes stay in fields across calls, so textures are reallocated only when a size
 * changes. Every call needs a current GL context on the calling thread.
 */
package pw.gleb.hybrid;

import android.opengl.GLES20;

public final class ApertureRenderer {
    public final int[] scratch = new int[1];
    public int programId;
    public int posLocation;
    public int fixedFrameLocation;
    public int cleanRowLocation;
    public int regionLocation;
    public int apertureLocation;
    public int textureId;
    public int cleanTextureId;
    public int textureWidth;
    public int textureHeight;
    public int copyWidth;
    public int copyHeight;
    public int copyX;
    public int copyY;
    public float left;
    public float right;
    public float apertureSize;
    public float centerY;
    public MarkerGroup capturedOverlay;

    /**
     * Returns false when the size limit fails, the program cannot be built, the copy rectangle is
     * empty or the copy raises a GL error. True means the clean texture now holds the framebuffer
     * pixels under the aperture.
     */
    public final boolean draw(MarkerGroup aperture, int width, int height, int maxTextureSize) {
        capturedOverlay = null;
        // Both sides must fit within maxTextureSize, and the pixel count is capped: 3000x2100 =
        // 6,300,000 passes, 3000x2101 fails.
        if (width > maxTextureSize || height > maxTextureSize || (long) width * height > 6300000L) {
            return false;
        }
        // A program id of -1 marks a failed link.
        if (programId < 0) {
            return false;
        }
        // Zero means not yet built: compile both shaders, link with pos bound to attribute 0, and
        // on a failed link delete the program so the -1 path below is taken.
        if (programId == 0) {
            int vertex = ShaderRenderer.compileShader(35633,
                    "attribute vec2 pos;varying highp vec2 uv;void main(){uv=.5+.5*pos;gl_Position=vec4(pos,0.,1.);}");
            // Inside region, and only while aperture.z is below 1, the edge is a parabola. v runs
            // from about -1 to 1 over the region height around aperture.w, and the edge sits at x
            // = aperture.x - aperture.y*(1-v*v), bulging by aperture.y at the centre. smoothstep
            // fades across 1.6 pixels, with fixedFrame on the right of the edge and cleanRow on
            // the left. A zero or negative aperture.z shows only cleanRow.
            int fragment = ShaderRenderer.compileShader(35632,
                    "precision highp float;varying highp vec2 uv;uniform sampler2D fixedFrame,cleanRow;uniform vec4 region,aperture;void main(){vec4 f=texture2D(fixedFrame,uv);vec2 p=gl_FragCoord.xy-region.xy;if(p.x>=0.&&p.y>=0.&&p.x<region.z&&p.y<region.w&&aperture.z<1.){float v=(gl_FragCoord.y-aperture.w)*2./max(1.,region.w-4.);float d=gl_FragCoord.x-aperture.x+aperture.y*(1.-v*v);float a=aperture.z<=0.?0.:smoothstep(-.8,.8,d);f=mix(texture2D(cleanRow,p/region.zw),f,a);}gl_FragColor=f;}");
            if (vertex != 0 && fragment != 0) {
                programId = GLES20.glCreateProgram();
                GLES20.glAttachShader(programId, vertex);
                GLES20.glAttachShader(programId, fragment);
                GLES20.glBindAttribLocation(programId, 0, "pos");
                GLES20.glLinkProgram(programId);
                GLES20.glGetProgramiv(programId, 35714, scratch, 0);
                if (scratch[0] == 0) {
                    GLES20.glDeleteProgram(programId);
                    programId = 0;
                }
            }
            // The shaders are deleted on both paths; a linked program keeps working without them.
            if (vertex != 0) GLES20.glDeleteShader(vertex);
            if (fragment != 0) GLES20.glDeleteShader(fragment);
            if (programId == 0) {
                programId = -1;
                return false;
            }
            // Locations are looked up once per program and cached in fields.
            posLocation = GLES20.glGetAttribLocation(programId, "pos");
            fixedFrameLocation = GLES20.glGetUniformLocation(programId, "fixedFrame");
            cleanRowLocation = GLES20.glGetUniformLocation(programId, "cleanRow");
            regionLocation = GLES20.glGetUniformLocation(programId, "region");
            apertureLocation = GLES20.glGetUniformLocation(programId, "aperture");
        }
        // A 1000x500 marker space drawn at 2000x1000 gives scaleX and scaleY of 2, so a marker
        // left of 100 becomes pixel 200 and copyX becomes 198.
        float scaleX = (float) width / aperture.width;
        float scaleY = (float) height / aperture.height;
        float apertureLeft = aperture.left * scaleX;
        right = aperture.right * scaleX;
        apertureSize = (aperture.bottom - aperture.top) * scaleY;
        left = apertureLeft;
        float apertureCenter = (aperture.top + aperture.bottom) * 0.5F * scaleY;
        // GL window coordinates count rows from the bottom, so the centre is flipped against
        // height.
        centerY = height - apertureCenter;
        // The aperture box grows by 2 pixels per side and is clipped to the framebuffer; floor and
        // ceil keep partly covered pixels.
        copyX = Math.max(0, (int) Math.floor(apertureLeft) - 2);
        copyY = Math.max(0, (int) Math.floor(centerY - apertureSize * 0.5) - 2);
        int copyRight = Math.min(width, (int) Math.ceil(right) + 2);
        int copyBottom = Math.min(height, (int) Math.ceil(centerY + apertureSize * 0.5) + 2);
        int copyW = copyRight - copyX;
        int copyH = copyBottom - copyY;
        if (copyW <= 0 || copyH <= 0) {
            return false;
        }
        if (textureId == 0) {
            textureId = createTexture();
        }
        // The full-size texture is reallocated only when the frame size changes, and its contents
        // are left undefined.
        if (textureWidth != width || textureHeight != height) {
            GLES20.glBindTexture(3553, textureId);
            GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
            textureWidth = width;
            textureHeight = height;
        }
        if (cleanTextureId == 0) {
            cleanTextureId = createTexture();
        }
        GLES20.glBindTexture(3553, cleanTextureId);
        // A change in copy size reallocates the clean texture; otherwise the copy overwrites it in
        // place.
        if (copyWidth != copyW || copyHeight != copyH) {
            GLES20.glTexImage2D(3553, 0, 6408, copyW, copyH, 0, 6408, 5121, null);
            copyWidth = copyW;
            copyHeight = copyH;
        }
        GLES20.glCopyTexSubImage2D(3553, 0, 0, 0, copyX, copyY, copyWidth, copyHeight);
        // On a GL error all cached sizes are zeroed, so the next call reallocates both textures.
        if (GLES20.glGetError() != 0) {
            copyHeight = 0;
            copyWidth = 0;
            textureHeight = 0;
            textureWidth = 0;
            return false;
        }
        return true;
    }

    /**
     * Generates one texture, sets its parameters and returns with it still bound.
     */
    public final int createTexture() {
        GLES20.glGenTextures(1, scratch, 0);
        int tex = scratch[0];
        GLES20.glBindTexture(3553, tex);
        GLES20.glTexParameteri(3553, 10241, 9728);
        GLES20.glTexParameteri(3553, 10240, 9728);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        return tex;
    }
}
