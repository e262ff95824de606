package pw.gleb.hybrid;

/** A placed label: its text, anchor, baseline, size and screen box. */
public final class LabelSlot2 {
    /** The full name, for duplicate checks. */
    public String text;
    /** What fits on screen. */
    public String displayText;
    public float x, y, baseline, textSize, left, top, right, bottom;
}
