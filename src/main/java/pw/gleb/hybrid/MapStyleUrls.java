/*
 * Holds a tile URL pattern capturing a version segment, a digit then up to 63 letters, digits,
 * underscores or hyphens, and two mutable static fields.
 */
package pw.gleb.hybrid;

import java.util.regex.Pattern;

public abstract class MapStyleUrls {
    public static final Pattern TILE_URL_PATTERN = Pattern.compile(
            Pattern.quote("https://tiles.openfreemap.org/planet") + "/([0-9][A-Za-z0-9_-]{0,63})/" + Pattern.quote("{z}/{x}/{y}.pbf")
    );
    public static String cachedVersion;
    public static long cachedAt;
}
