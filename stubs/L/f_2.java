// Stand-in for the map engine (modified VTM): the render theme (VTM RenderTheme) read from theme XML: background colour, tag key map and building extrusion.
package L;

import android.graphics.Color;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

public final class f_2 implements style.StyleSheet, style.RenderProgram {
    /** Background colour (map-background); c is the same colour for the clear. */
    public int b = Color.WHITE, c = Color.WHITE;
    /** Tag key renames (tag-transform k-lib to k-db), or null. */
    public HashMap<String, String> f;
    /** The extrusion style for buildings, or null. */
    public O.f_2 extrusion;

    /** Loads a theme: M.a_2.OPENMAPTILES is built in, an asset theme is read from its XML. */
    public static b_2 load(Object themeFile) {
        f_2 theme = new f_2();
        if (themeFile == M.a_2.OPENMAPTILES) {
            theme.b = theme.c = 0xFFF8F4F0;
            theme.extrusion = new O.f_2(6, H.f_2.b(0xFFD9D0C9));
            return theme;
        }
        try (InputStream in = ((asset.AssetStyleSource) themeFile).open()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if ("rendertheme".equals(name)) {
                    String background = parser.getAttributeValue(null, "map-background");
                    if (background != null) theme.b = theme.c = Color.parseColor(background);
                } else if ("tag-transform".equals(name)) {
                    if (theme.f == null) theme.f = new HashMap<>();
                    theme.f.put(parser.getAttributeValue(null, "k-lib"), parser.getAttributeValue(null, "k-db"));
                } else if ("extrusion".equals(name)) {
                    String color = parser.getAttributeValue(null, "side-color");
                    String height = parser.getAttributeValue(null, "default-height");
                    theme.extrusion = new O.f_2(height == null ? 0 : Integer.parseInt(height),
                            H.f_2.b(color == null ? Color.LTGRAY : Color.parseColor(color)));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("theme " + ((asset.AssetStyleSource) themeFile).path, e);
        }
        return theme;
    }

    /** The style the theme gives an element: the extrusion for buildings, else none. */
    public static O.j styleFor(b_2 theme, y.b_2 element) {
        O.f_2 extrusion = theme instanceof f_2 ? ((f_2) theme).extrusion : null;
        return extrusion != null && element.i.c("building") != null ? extrusion : null;
    }
}
