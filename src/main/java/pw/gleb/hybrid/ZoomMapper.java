/*
 * IntUnaryOperator that maps each value through HybridActivity.nextToken.
 */
package pw.gleb.hybrid;

import java.util.function.IntUnaryOperator;

public final class ZoomMapper implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int value) {
        return HybridActivity.nextToken(value);
    }
}
