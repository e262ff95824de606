/*
 * Returns the bottom-right rounded display corner from the given insets, or null when none is
 * reported.
 */
package pw.gleb.hybrid;

import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class WindowInsetsUtils {

    public static RoundedCorner roundedCorner(WindowInsets insets) {
        return insets.getRoundedCorner(2);
    }
}
