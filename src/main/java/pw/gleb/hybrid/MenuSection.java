/*
 * Menu sections, each carrying a section key and an item key. fromKey maps a section key back to
 * its constant, returning NONE for null or unknown input, because equals is called on the literal.
 */
package pw.gleb.hybrid;

public enum MenuSection {
    NONE("", ""),
    LAYERS("layers", "layer"),
    OVERLAYS("overlays", "overlayCheckbox"),
    STYLES("styles", "styleChoice");

    public final String key;
    public final String itemKey;

    MenuSection(String key, String itemKey) {
        this.key = key;
        this.itemKey = itemKey;
    }

    public static MenuSection fromKey(String key) {
        if ("layers".equals(key)) {
            return LAYERS;
        }
        if ("styles".equals(key)) {
            return STYLES;
        }
        if ("overlays".equals(key)) {
            return OVERLAYS;
        }
        return NONE;
    }
}
