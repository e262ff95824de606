/*
 * Static helpers: one builds an ICU transliterator from any script to Latin and then to ASCII; the
 * other clears a view's system gesture exclusion rectangles.
 */
package pw.gleb.hybrid;

import android.icu.text.Transliterator;
import android.view.View;

import java.util.Collections;

public abstract class ViewUtils {

    public static Transliterator latinTransliterator() {
        return Transliterator.getInstance("Any-Latin; Latin-ASCII");
    }

    public static void clearGestureExclusion(View v) {
        v.setSystemGestureExclusionRects(Collections.emptyList());
    }
}
