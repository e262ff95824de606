package pw.gleb.hybrid;

/** Styles of the vector map; all but STANDARD load their theme from the assets at themePath. */
public enum VectorStyle {
    STANDARD(null),
    DARK("vtm/vector-dark.xml"),
    LIGHT("vtm/vector-light.xml");

    public final String themePath;

    VectorStyle(String themePath) {
        this.themePath = themePath;
    }
}
