/*
 * An immutable value object: the constructor copies its eleven arguments into public final fields,
 * and HybridActivity builds the whole HUD from arrays of these.
 */
package pw.gleb.hybrid;

/** One element of a FrameState; type selects how OverlayRenderer draws it. */
public final class DrawElement {
    public final String type, id, text, subtitle;
    /**
     * Box and text size are in units that HybridActivity multiplies by map density to get pixels,
     * in both hit testing and label reserved boxes.
     */
    public final float x, y, width, height, textSize;
    public final boolean checked, disabled;

    public DrawElement(String type, String id, String text, String subtitle, float x, float y, float width,
            float height, float textSize, boolean checked, boolean disabled) {
        this.type = type;
        this.id = id;
        this.text = text;
        this.subtitle = subtitle;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textSize = textSize;
        this.checked = checked;
        this.disabled = disabled;
    }
}
