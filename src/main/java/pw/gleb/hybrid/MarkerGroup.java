/*
 * Builds a group from a copy of at most 16 markers and computes the bounding box of those whose
 * transition is showing.
 */
package pw.gleb.hybrid;

import java.util.Arrays;

public final class MarkerGroup {
    public final Marker[] items; public final int width, height; public final boolean darkTheme;
    public final float left, right, top, bottom; public final FadeCurve anchor;
    public MarkerGroup(int width, int height, Marker[] items, boolean darkTheme) {
        this.width = width; this.height = height; this.darkTheme = darkTheme;
        this.items = items == null ? new Marker[0]
                // Берём не более 16 элементов.
                : Arrays.copyOf(items, Math.min(items.length, 16));
        // The box starts inverted at left = width, top = height and right = bottom = 0, so with no
        // showing marker it stays that way and anchor is null. It is not clipped: a marker past
        // width still widens right.
        FadeCurve fade = null; float l = width, t = height, r = 0f, b = 0f;
        for (Marker it : this.items) {
            // Null entries in the array are skipped.
            if (it == null) continue;
            FadeCurve transition = it.transition;
            if (transition == null || !transition.showing) continue;
            l = Math.min(l, it.x); r = Math.max(r, it.x + it.width);
            t = Math.min(t, it.y); b = Math.max(b, it.y + it.height);
            // anchor ends as the transition of the last showing marker.
            fade = transition;
        }
        anchor = fade; left = l; top = t; right = r; bottom = b;
    }
}
