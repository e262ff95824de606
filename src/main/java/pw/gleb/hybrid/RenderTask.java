/*
 * Runs one of two jobs for an OverlayRenderer: mode 0 draws the current pending FrameState onto a
 * Surface backed by the renderer's texture, and any other mode releases that Surface and the
 * texture. The released and scheduled flags and pendingState are read and written under the
 * renderer's monitor. The Surface and the paints are created lazily by the first draw, on the
 * thread that runs it.
 */
package pw.gleb.hybrid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Surface;

public final class RenderTask implements Runnable {
    public final int mode;
    public final OverlayRenderer owner;

    public RenderTask(OverlayRenderer owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                OverlayRenderer renderer = this.owner;
                synchronized (renderer) {
                    // A renderer released before this task ran draws nothing; clearing scheduled
                    // still lets a later request schedule a task.
                    if (renderer.released) {
                        renderer.scheduled = false;
                        return;
                    }
                }

                if (renderer.surface == null) {
                    // First draw only: records the drawing thread's id and creates the Surface and
                    // paints.
                    renderer.drawThreadId = android.os.Process.myTid();
                    renderer.surface = new Surface(renderer.texture);
                    TextPaint textPaint = renderer.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                    try {
                        textPaint.setTypeface(Typeface.createFromAsset(renderer.assets, "hud/FiraSans-Medium.ttf"));
                    } catch (RuntimeException e) {
                        renderer.textPaint.setTypeface(Typeface.DEFAULT);
                    }

                    renderer.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }

                Canvas canvas = renderer.surface.lockHardwareCanvas();
                try {
                    FrameState scene;
                    // pendingState is read and scheduled cleared in one locked step, so a state
                    // set after this point needs a new task to be drawn.
                    synchronized (renderer) {
                        renderer.scheduled = false;
                        if (renderer.released) {
                            scene = null;
                        } else {
                            scene = renderer.pendingState;
                        }
                    }

                    Palette detail = scene != null && scene.dark ? Palette.DARK : Palette.LIGHT;
                    // The canvas is cleared to transparent first, so a null scene posts an empty
                    // frame.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (scene != null) {
                        canvas.save();
                        float scale = scene.scale;
                        // Elements are drawn in scene units scaled by scene.scale, detail elements
                        // first and then drawElements on top; restore undoes the scale.
                        canvas.scale(scale, scale);
                        DrawElement[] elements = scene.elements;
                        int length = elements.length;
                        for (int i = 0; i < length; i++) {
                            renderer.drawDetailElement(canvas, elements[i], scene, detail);
                        }
                        renderer.drawElements(canvas, scene, detail);
                        canvas.restore();
                    }
                } finally {
                    // The canvas is always posted, even if drawing throws, and each post bumps
                    // postedFrames.
                    renderer.surface.unlockCanvasAndPost(canvas);
                    renderer.postedFrames += 1L;
                }
                return;
            }
            default: {
                OverlayRenderer renderer = this.owner;
                // The surface is released before the texture; it is null when no frame was ever
                // drawn.
                Surface surface = renderer.surface;
                if (surface != null) {
                    surface.release();
                }

                renderer.texture.release();
                return;
            }
        }
    }
}
