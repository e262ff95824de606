/*
 * An immutable value object that HybridActivity.rebuildScene fills once per rebuild and hands to
 * the HUD view and its renderer. It packs the chosen source, palette, pressed id, credit texts,
 * element list and open section so a renderer on another thread never reads the activity's mutable
 * fields.
 */
package pw.gleb.hybrid;

/** Immutable snapshot of the HUD and settings scene that OverlayRenderer draws. */
public final class FrameState {
    /**
     * Taken from the activity's sceneIndex, which each built scene pre-increments; updatePressed
     * sends the same number with later press changes.
     */
    public final int index;
    public final String layerId;
    public final boolean dark;
    /**
     * True only while no settings page is open.
     */
    public final boolean creditShown;
    public final String pressedId;
    public final String creditText;
    public final String attribution;
    public final String fileNote;
    public final DrawElement[] elements;
    /** Canvas scale from element units to surface pixels. */
    public final float scale;
    /**
     * The open menu section's key, taken from MenuSection.key.
     */
    public final String selected;
    public final FadeCurve popup;

    public FrameState(int index, String layerId, boolean dark, boolean creditShown, String pressedId, String creditText,
            String attribution, String fileNote, DrawElement[] elements, float scale, String selected, FadeCurve popup) {
        this.index = index;
        this.layerId = layerId;
        this.dark = dark;
        this.creditShown = creditShown;
        this.pressedId = pressedId;
        this.creditText = creditText;
        this.attribution = attribution;
        this.fileNote = fileNote;
        this.elements = elements;
        this.scale = scale;
        this.selected = selected;
        this.popup = popup;
    }
}
