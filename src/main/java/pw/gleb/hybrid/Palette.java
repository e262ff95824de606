package pw.gleb.hybrid;

/** HUD text colours for the dark and light scene. */
public enum Palette {
    DARK(0xFFFFFFFF, 0xB3FFFFFF, 0x61FFFFFF, 0x33FFFFFF),
    LIGHT(0xDE000000, 0x8A000000, 0x61000000, 0x1F000000);

    public final int primary, secondary, disabled, divider;

    Palette(int primary, int secondary, int disabled, int divider) {
        this.primary = primary;
        this.secondary = secondary;
        this.disabled = disabled;
        this.divider = divider;
    }
}
