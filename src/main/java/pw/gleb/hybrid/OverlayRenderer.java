/*
 * Draws overlay controls and text onto a SurfaceTexture with a Canvas on one background thread.
 * scheduleScene keeps the newest FrameState and queues a render task only when none is pending, so
 * bursts of updates collapse into one draw. drawElements and drawDetailElement walk a scene's
 * elements and dispatch each by type to the shape and text helpers. paint and textPaint are shared
 * and changed by every helper, so each call sets the color, size, alignment or style it needs.
 * surface and both paints must be set before any draw method runs.
 */
package pw.gleb.hybrid;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Surface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OverlayRenderer {
    public final SurfaceTexture texture;
    public final AssetManager assets;
    /**
     * Single thread, so queued render tasks run one at a time in the order submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    public Surface surface;
    public Paint paint;
    public TextPaint textPaint;
    /**
     * volatile, so a value written on one thread is seen by reads on others.
     */
    public volatile long postedFrames;
    public volatile int drawThreadId;
    /**
     * pendingState, scheduled and released are changed under this object's monitor, in
     * scheduleScene and in MapTextureView's destroy path.
     */
    public FrameState pendingState;
    public boolean scheduled;
    public boolean released;

    public final void drawElement(Canvas canvas, DrawElement drawElement, FrameState state, Palette palette) {
        String creditText = state.creditText;
        boolean isDark = state.dark;
        int tertiaryColor = palette.disabled;
        int activeColor = palette.primary;
        float x = drawElement.x, y = drawElement.y, width = drawElement.width, height = drawElement.height;
        String text = drawElement.text;
        String id = drawElement.id;
        float textSize = drawElement.textSize;
        boolean checked = drawElement.checked;
        float centerX = x + width / 2.0F;
        float centerY = y + height / 2.0F;
        // The pressed look applies only to an enabled element whose id equals the scene's pressed
        // id.
        boolean isSelected = !drawElement.disabled && id.equals(state.pressedId);

        switch (drawElement.type) {
            case "pageButton": {
                int buttonColor = drawElement.disabled ? tertiaryColor : activeColor;
                if (id.equals("back")) {
                    // left-pointing chevron instead of a label
                    float scale = Math.min(1.0F, height / 44.0F);
                    paint.setColor(buttonColor);
                    paint.setStrokeWidth(scale * 2.0F);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    float armX = centerX + 4.0F * scale;
                    float armHeight = 7.0F * scale;
                    float tipX = centerX - scale * 3.0F;
                    canvas.drawLine(armX, centerY - armHeight, tipX, centerY, paint);
                    canvas.drawLine(tipX, centerY, armX, centerY + armHeight, paint);
                    break;
                }
                drawText(canvas, text, centerX, centerY, textSize, buttonColor, Paint.Align.CENTER);
                break;
            }
            case "credit":
                if (!creditText.isEmpty()) {
                    // Geometry scales with text size. A size of 21 gives a unit of 2, a right
                    // inset of 4, a text center 12.39 below y, and a 2.8-wide underline 13.86
                    // below that.
                    float strokeUnit = textSize / 10.5F;
                    float right = x + width - 2.0F * strokeUnit;
                    float creditTextY = y + textSize * 0.59F;
                    int shadow = isDark ? -820502233 : -419824644;
                    // The shadow wraps only this drawText and is cleared right after, so later
                    // text has none.
                    textPaint.setShadowLayer(0.085F * textSize, 0.0F, 0.0F, shadow);
                    drawText(canvas, state.creditText, right, creditTextY, drawElement.textSize, activeColor, Paint.Align.RIGHT);
                    textPaint.clearShadowLayer();
                    if (isSelected) {
                        // Measured after drawText has set this element's size on textPaint, so the
                        // underline matches the drawn width.
                        float textWidth = textPaint.measureText(creditText);
                        paint.setColor(activeColor);
                        paint.setStrokeWidth(strokeUnit * 1.4F);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        float underlineY = creditTextY + textSize * 0.66F;
                        canvas.drawLine(right - textWidth, underlineY, right, underlineY, paint);
                    }
                }
                break;
            case "checkbox": {
                // At height 44 the unit is 1: the box is 14.6 pixels square, its left edge 23.3
                // from the element's right edge, and the label starts 14 from the left.
                float unit = height / 44.0F;
                float boxX = x + width - 24.0F * unit;
                int boxColor = drawElement.disabled ? tertiaryColor : activeColor;
                drawText(canvas, text, x + 14.0F * unit, centerY, textSize, boxColor, Paint.Align.LEFT);
                paint.setColor(boxColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 1.4F);
                float boxHalf = 7.3F * unit;
                float corner = unit * 3.0F;
                canvas.drawRoundRect(boxX + 0.7F * unit, centerY - boxHalf, boxX + 15.3F * unit, centerY + boxHalf, corner, corner, paint);
                // Style goes back to FILL because later shapes, such as the radio dot and rule
                // rectangles, need a filled paint.
                paint.setStyle(Paint.Style.FILL);
                if (checked) {
                    // check mark inside the box
                    paint.setColor(boxColor);
                    paint.setStrokeWidth(unit * 2.0F);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    float midX = boxX + 7.0F * unit;
                    float armHeight = 4.0F * unit;
                    float bottomY = centerY + armHeight;
                    canvas.drawLine(boxX + corner, centerY, midX, bottomY, paint);
                    canvas.drawLine(midX, bottomY, boxX + unit * 13.0F, centerY - armHeight, paint);
                }
                break;
            }
            case "segment":
                // Priority is disabled, then checked, then pressed, then the secondary color.
                int color;
                if (drawElement.disabled) {
                    color = tertiaryColor;
                } else if (checked) {
                    color = activeColor;
                } else if (isSelected) {
                    color = activeColor;
                } else {
                    color = palette.secondary;
                }

                drawText(canvas, text, centerX, centerY, textSize, color, Paint.Align.CENTER);
                if (checked) {
                    // The checked marker is a bar 10 units wide and 13 units below the center,
                    // with a unit of height/40.
                    float lineUnit = height / 40.0F;
                    paint.setColor(color);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeWidth(2.5F * lineUnit);
                    float halfWidth = 5.0F * lineUnit;
                    float lineY = centerY + 13.0F * lineUnit;
                    canvas.drawLine(centerX - halfWidth, lineY, centerX + halfWidth, lineY, paint);
                }
                break;

            case "profile":
                // The ring sits 16 units from the right edge and gets a dot when checked. Title
                // and subtitle always use the primary and secondary colors, even when disabled.
                float unit = height / 44.0F;
                float dotX = x + width - unit * 16.0F;
                paint.setColor(activeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4F * unit);
                canvas.drawCircle(dotX, centerY, unit * 7.3F, paint);
                paint.setStyle(Paint.Style.FILL);
                if (checked) {
                    canvas.drawCircle(dotX, centerY, 3.8F * unit, paint);
                }

                float textX = x + unit * 14.0F;
                float titleY = centerY - unit * 8.0F;
                float subtitleY = centerY + unit * 10.0F;
                drawText(canvas, drawElement.text, textX, titleY, drawElement.textSize, palette.primary, Paint.Align.LEFT);
                drawText(canvas, drawElement.subtitle, textX, subtitleY, unit * 12.0F, palette.secondary, Paint.Align.LEFT);
                break;
            case "styleChoice":
            case "overlayCheckbox":
                if (drawElement.disabled) {
                    color = tertiaryColor;
                } else if (checked && !drawElement.disabled) {
                    color = isDark ? -15261914 : -1511184;
                } else {
                    color = activeColor;
                }

                // shrink the label, or split it at the first space, so it fits the tile
                float wrapWidth = Math.max(1.0F, width - Math.min((height / 48.0F) * 9.0F, width * 0.15F));
                textPaint.setTextSize(textSize);
                float oneLineWidth = textPaint.measureText(text);
                // A label with no space stays on one line and only shrinks.
                int space = oneLineWidth > wrapWidth ? text.indexOf(32) : -1;
                float measuredWidth = oneLineWidth;
                if (space >= 0) {
                    float firstLineWidth = textPaint.measureText(text, 0, space);
                    float secondLineWidth = textPaint.measureText(text, space + 1, text.length());
                    measuredWidth = Math.max(firstLineWidth, secondLineWidth);
                }
                // Text only shrinks, never grows. A 182-wide label with no space and a wrap width
                // of 91 gets half the size, while lines of 60 and 40 keep full size.
                float lineTextSize = Math.min(1.0F, wrapWidth / Math.max(1.0F, measuredWidth)) * textSize;
                textPaint.setTextSize(lineTextSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(color);
                float lineCenterY = centerY - (textPaint.ascent() + textPaint.descent()) * 0.5F;
                canvas.save();
                canvas.clipRect(x, y, x + width, y + height);
                if (space < 0) {
                    canvas.drawText(text, centerX, lineCenterY, textPaint);
                } else {
                    // The two lines sit 0.55 text size above and below the centered baseline.
                    float lineOffset = lineTextSize * 0.55F;
                    canvas.drawText(drawElement.text, 0, space, centerX, lineCenterY - lineOffset, textPaint);
                    canvas.drawText(text, space + 1, text.length(), centerX, lineCenterY + lineOffset, textPaint);
                }

                canvas.restore();
                break;
        }
    }

    public final void drawElements(Canvas canvas, FrameState state, Palette palette) {
        FadeCurve popup = state.popup;
        DrawElement[] elements = state.elements;
        // With no popup, progress is 1 and every element draws in place.
        float progress = popup == null ? 1.0F : popup.easedProgressAt(SystemClock.uptimeMillis());
        // left edge of the settings entries while the popup animates
        float leadingSettingsX = Float.NEGATIVE_INFINITY;
        // The selected element's x and the leftmost other settings entry's x are found; selectedX
        // stays 0 if nothing is selected.
        if (progress < 1.0F) {
            float selectedX = 0.0F;
            float settingsX = Float.POSITIVE_INFINITY;

            for (DrawElement drawElement : elements) {
                String type = drawElement.type;
                String id = drawElement.id;
                float x = drawElement.x;
                if (id.equals(state.selected)) {
                    selectedX = x;
                } else if (type.equals("overlayCheckbox") || type.equals("styleChoice")) {
                    settingsX = Math.min(settingsX, x);
                }
            }

            if (settingsX < selectedX) {
                // The left clip edge moves from the selected element to the leftmost entry:
                // selectedX 300, settingsX 100 and progress 0.25 give 250. If no entry is left of
                // the selected one, it stays negative infinity and the entries draw uncut.
                leadingSettingsX = (settingsX - selectedX) * progress + selectedX;
            }
        }

        for (DrawElement drawElement : elements) {
            float x = drawElement.x;
            float width = drawElement.width;
            String type = drawElement.type;

            if (type.equals("layer")) {
                continue;
            }

            // Settings entries are hidden at progress 0 and clipped on the left while animating;
            // an entry wholly left of the edge is skipped.
            if (!type.equals("overlayCheckbox") && !type.equals("styleChoice") || progress >= 1.0F) {
                drawElement(canvas, drawElement, state, palette);
            } else if (progress > 0.0F && leadingSettingsX < width + x) {
                canvas.save();
                float clipLeft = Math.max(leadingSettingsX, x);
                canvas.clipRect(clipLeft, drawElement.y, width + x, drawElement.y + drawElement.height);
                drawElement(canvas, drawElement, state, palette);
                canvas.restore();
            }
        }
    }

    /**
     * Draws one detail element by type; the controls are drawElements' alone, and any other type
     * draws left-aligned primary text at x, y.
     */
    public final void drawDetailElement(Canvas canvas, DrawElement drawElement, FrameState state, Palette palette) {
        int color = palette.primary;
        String type = drawElement.type;
        float textSize = drawElement.textSize;

        switch (type) {
            case "attribution":
                // Attribution wraps to at most 8 lines, hint and fileNote to 2, with an ellipsis
                // at the end.
                int attrLines = 8;
                drawWrappedText(canvas, drawElement, state.attribution, color, attrLines);
                break;
            case "hint":
                int hintLines = 2;
                drawWrappedText(canvas, drawElement, drawElement.text, palette.secondary, hintLines);
                break;
            case "fileNote":
                drawWrappedText(canvas, drawElement, state.fileNote, palette.secondary, 2);
                break;
            case "value":
            case "disabledValue":
                int valueColor = !drawElement.type.equals("value") ? palette.disabled : color;
                drawText(canvas, drawElement.text, drawElement.x, drawElement.y, drawElement.textSize, valueColor, Paint.Align.CENTER);
                break;
            case "wordmark":
                // Unit is textSize/18. Two slanted strokes are centered 3 and 10 units right of x,
                // each 4 units wide and 12 tall, and the name starts 21 units right of x.
                float unit = textSize / 18.0F;
                paint.setColor(color);
                paint.setStrokeWidth(3.0F * unit);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // two slanted strokes before the name
                for (int stroke = 0; stroke < 2; stroke++) {
                    float markX = (stroke * 7 + 3) * unit + drawElement.x;
                    canvas.drawLine(markX - 2.0F * unit, drawElement.y + 6.0F * unit, markX + 2.0F * unit, drawElement.y - 6.0F * unit, paint);
                }
                drawText(canvas, drawElement.text, drawElement.x + 21.0F * unit, drawElement.y, drawElement.textSize, palette.primary, Paint.Align.LEFT);
                break;
            case "rule":
                paint.setColor(palette.divider);
                // The rule's thickness comes from textSize, not height.
                canvas.drawRect(drawElement.x, drawElement.y, drawElement.x + drawElement.width, drawElement.y + textSize, paint);
                break;
            case "pageButton":
            case "credit":
            case "checkbox":
            case "segment":
            case "profile":
            case "styleChoice":
            case "overlayCheckbox":
                break;
            default:
                drawText(canvas, drawElement.text, drawElement.x, drawElement.y, drawElement.textSize, palette.primary, Paint.Align.LEFT);
                break;
        }
    }

    public final void drawText(Canvas canvas, String text, float x, float y, float textSize, int color, Paint.Align textAlign) {
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(textAlign);
        // y is the vertical center: an ascent of -10 and a descent of 3 put the baseline 3.5 below
        // y.
        float textY = y - (textPaint.ascent() + textPaint.descent()) / 2.0F;
        canvas.drawText(text, x, textY, textPaint);
    }

    public final void drawWrappedText(Canvas canvas, DrawElement drawElement, String text, int color, int maxLines) {
        // text must be non-null; empty text draws nothing.
        if (text.isEmpty()) {
            return;
        }

        textPaint.setColor(color);
        textPaint.setTextSize(drawElement.textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // StaticLayout needs a positive width, so a width below 1, including 0, becomes 1.
        int lineWidth = Math.max(1, (int) drawElement.width);
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), textPaint, lineWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();

        canvas.save();
        // Shifts up by half a line height, so the first line is centered on y like drawText's
        // output.
        canvas.translate(drawElement.x, drawElement.y - (textPaint.descent() - textPaint.ascent()) / 2.0F);
        layout.draw(canvas);
        canvas.restore();
    }

    public final synchronized void scheduleScene(FrameState state) {
        if (released) {
            return;
        }
        pendingState = state;
        // Later calls while scheduled only replace pendingState. Nothing here clears scheduled, so
        // another task is queued only once that flag is reset.
        if (!scheduled) {
            scheduled = true;
            executor.execute(new RenderTask(this, 0));
        }
    }

    /**
     * Stores only the texture and assets; surface, paint and textPaint start null.
     */
    public OverlayRenderer(SurfaceTexture surfaceTexture, AssetManager assetManager) {
        texture = surfaceTexture;
        assets = assetManager;
    }
}
