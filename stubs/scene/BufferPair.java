// Stand-in for the map engine (modified VTM): a texture with its framebuffer.
package scene;

import android.opengl.GLES20;

public final class BufferPair {
    public final Handle texture = new Handle(true), framebuffer = new Handle(false);

    /** A GL object name. */
    public static final class Handle {
        public final boolean isTexture;
        public int id;

        Handle(boolean isTexture) {
            this.isTexture = isTexture;
        }

        public void delete() {
            if (id == 0) return;
            if (isTexture) GLES20.glDeleteTextures(1, new int[] {id}, 0);
            else GLES20.glDeleteFramebuffers(1, new int[] {id}, 0);
            id = 0;
        }
    }
}
