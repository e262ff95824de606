/*
 * Holds GL state in public fields that the caller fills, and restore() writes it all back to the
 * current GL context. getInteger reads one integer parameter through the shared one-element
 * scratch array. restore always binds the default framebuffer, because no framebuffer binding is
 * stored.
 */
package pw.gleb.hybrid;

import android.opengl.GLES20;

// Сохранённое состояние GL, которое restore() возвращает на место.
public final class GlStateSnapshot {

    public int program, texture0, texture1, activeTexture, srcRgb, dstRgb, srcAlpha, dstAlpha,
            equationRgb, equationAlpha;
    public boolean depthTest, stencilTest, blend, scissorTest;
    public final int[] intScratch = new int[1];
    public final int[] scissorBox = new int[4], viewport = new int[4];
    public final boolean[] colorMask = new boolean[4];

    /**
     * Reuses intScratch, so calls must not overlap across threads, and like every GL call here it
     * needs a current context on the calling thread.
     */
    public final int getInteger(int pname) { GLES20.glGetIntegerv(pname, intScratch, 0); return intScratch[0]; }

    public final void restore() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GLES20.glUseProgram(program);
        // Unit 1 is bound before unit 0, and the saved active unit is selected last, so each
        // texture lands on its own unit and the final selection matches the snapshot.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0);
        GLES20.glActiveTexture(activeTexture);
        GLES20.glBlendEquationSeparate(equationRgb, equationAlpha);
        GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        GLES20.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        GLES20.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
        if (depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST); else GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        if (stencilTest) GLES20.glEnable(GLES20.GL_STENCIL_TEST); else GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        if (blend) GLES20.glEnable(GLES20.GL_BLEND); else GLES20.glDisable(GLES20.GL_BLEND);
        if (scissorTest) GLES20.glEnable(GLES20.GL_SCISSOR_TEST); else GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

}
