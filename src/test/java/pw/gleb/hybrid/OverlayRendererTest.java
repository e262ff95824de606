/*
 * Drives HybridActivity through JobTestBase's start and tap, then draws its HUD scene with
 * RenderTask on a bitmap canvas. The canvas's Robolectric shadow records every text and circle
 * drawn. From that record the test checks that each visible menu label is drawn exactly once and
 * that the radio dot lies on the chosen layer's row. render builds a new canvas and renderer on
 * each call, so earlier draws never count twice.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.text.TextPaint;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

/** The HUD as RenderTask draws it: every element once, by the method made for its type. */
@RunWith(RobolectricTestRunner.class)
public class OverlayRendererTest extends JobTestBase {
    /**
     * Shadow of the canvas from the latest render, which assertChosenLayerMarked reads right after
     * calling render.
     */
    ShadowLegacyCanvas drawn;

    /** Runs RenderTask on the activity's current scene over a canvas that records what is drawn; returns the texts. */
    List<String> render() {
        // The canvas matches the activity's width and height, so element positions land as on
        // screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(a.width, a.height, Bitmap.Config.ARGB_8888));
        OverlayRenderer renderer = new OverlayRenderer(new SurfaceTexture(0), a.getAssets());
        // This surface hands the test canvas to RenderTask and drops the post, so the drawing
        // stays in the recorded canvas.
        renderer.surface = new Surface(renderer.texture) {
            @Override
            public Canvas lockHardwareCanvas() {
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas c) {}
        };
        renderer.paint = new Paint();
        renderer.textPaint = new TextPaint();
        // RenderTask draws whatever pendingState holds, and run() executes it at once on this
        // thread.
        renderer.pendingState = a.hud.scene;
        new RenderTask(renderer, 0).run();
        drawn = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        return texts;
    }

    void assertEachLabelOnce(String... labels) {
        List<String> texts = render();
        // Each label must occur exactly once. The failure message lists every text drawn.
        for (String label : labels) assertEquals(label + " in " + texts, 1, texts.stream().filter(label::equals).count());
    }

    void openSection(MenuSection section) {
        tap(section.key);
        // Idles the main looper past the popup animation, plus a 20 ms margin, so the section is
        // fully open before drawing.
        ShadowLooper.idleMainLooper(a.popup.durationMs + 20, TimeUnit.MILLISECONDS);
    }

    /** The filled dot of the layer rows lies in the row of the chosen layer. */
    void assertChosenLayerMarked() {
        render();
        assertEquals("a ring per layer and one dot", HybridActivity.LAYERS.length + 1, drawn.getCirclePaintHistoryCount());
        DrawElement chosen = null;
        for (DrawElement e : a.hud.scene.elements) if (e.id.equals(a.layer)) chosen = e;
        // The first circle sets the ring radius, and any smaller circle is taken as the dot. If
        // there are several, the last one wins.
        float dotY = Float.NaN, ring = drawn.getDrawnCircle(0).radius;
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++)
            if (drawn.getDrawnCircle(i).radius < ring) dotY = drawn.getDrawnCircle(i).centerY;
        // The dot's centre must fall inside the vertical extent of the element whose id is the
        // current layer.
        assertTrue(dotY > chosen.y && dotY < chosen.y + chosen.height);
    }

    @Test
    public void eachLabelIsDrawnOnceAndTheChosenLayerIsMarked() {
        start();
        // The closed HUD shows only these two labels.
        assertEachLabelOnce("Карта", "Я");
        tap("MAP");
        openSection(MenuSection.LAYERS);
        assertEachLabelOnce("Слои", "Поверх", "Стиль", "Спутник", "OSM", "Векторная", "Google");
        assertChosenLayerMarked();
        openSection(MenuSection.OVERLAYS);
        assertEachLabelOnce("Слои", "Поверх", "Стиль", "Дороги");
        openSection(MenuSection.LAYERS);
        // Choosing another layer must move the dot to that row.
        tap("osm");
        assertChosenLayerMarked();
        // Switching to the vector layer makes the Styles section offer its style choices.
        tap("openmaptiles");
        openSection(MenuSection.STYLES);
        assertEachLabelOnce("Слои", "Поверх", "Стиль", "Тёмный");
        tap("back");
        tap("USER");
        assertEachLabelOnce("Подробные тайлы", "Ariadna Atlas");
    }
}
