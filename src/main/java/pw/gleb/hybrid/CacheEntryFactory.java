/*
 * Ignores its argument and returns a new FlagState each time it is called.
 */
package pw.gleb.hybrid;

import java.util.function.Function;

public final class CacheEntryFactory implements Function {
    @Override
    public final Object apply(Object tile) {
        return new FlagState();
    }
}
