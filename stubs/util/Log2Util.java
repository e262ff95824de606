// Stand-in for the map engine (modified VTM): engine helpers (VTM FastMath, ThreadUtils, ThemeLoader).
package util;

import android.os.Looper;

import asset.AssetStyleSource;
import style.StyleSheet;

public final class Log2Util {
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("not on the main thread");
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Floor of log2 for a positive value, 0 otherwise. */
    public static int log2(int value) {
        return value <= 0 ? 0 : 31 - Integer.numberOfLeadingZeros(value);
    }

    public static int floorLog2(int value) {
        return log2(value);
    }

    public static StyleSheet loadStyle(AssetStyleSource source) {
        return (StyleSheet) L.f_2.load(source);
    }
}
