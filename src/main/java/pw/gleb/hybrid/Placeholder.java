/*
 * Empty class with only a no-argument constructor and no state.
 */
package pw.gleb.hybrid;

public final class Placeholder {
    public Placeholder() {
    }
}
