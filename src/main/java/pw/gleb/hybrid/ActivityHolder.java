/*
 * Holds a single HybridActivity reference in a final field.
 */
package pw.gleb.hybrid;

public final class ActivityHolder {
    public final HybridActivity activity;

    public ActivityHolder(HybridActivity activity2) {
        this.activity = activity2;
    }
}
