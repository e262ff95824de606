/*
 * Plain holder for a counter and an on/off flag, with no logic.
 */
package pw.gleb.hybrid;

public final class FlagState {
    public int count;
    public boolean enabled;
}
