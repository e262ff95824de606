package pw.gleb.hybrid;

/** Opacity curve with cubic ease-out. A new fade starts from the given alpha, so reversing continues from
 * the current value. */
public final class FadeCurve {
    public final long startTime;
    public final int durationMs;
    public final boolean showing, hiding;

    public FadeCurve(boolean showing, boolean hiding, float alpha, long now) {
        this.showing = showing;
        this.hiding = hiding;
        // The fade is shorter when both flags are set.
        durationMs = showing && hiding ? 115 : 140;
        // Backdates the start so the curve resumes at the current alpha: showing from 0.4 over 140
        // ms starts 56 ms in the past.
        startTime = now - Math.round(durationMs * (hiding ? 1f - alpha : alpha));
    }

    public final float progressAt(long now) {
        float progress = Math.min(1f, Math.max(0f, (now - startTime) / (float) durationMs));
        return hiding ? 1f - progress : progress;
    }

    public final float easedProgressAt(long now) {
        float progress = progressAt(now);
        float inverse = 1f - progress;
        // Cubic ease-out: a progress of 0.5 yields 0.875.
        return 1f - inverse * inverse * inverse;
    }
}
