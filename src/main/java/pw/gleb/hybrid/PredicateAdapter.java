/*
 * Predicate whose behaviour depends on kind. Kind 0 is true for tiles that the B.s_2 group's d()
 * rejects. Any other kind tests whether a TileKey2 is in the same tile block as the target.
 */
package pw.gleb.hybrid;

import java.util.function.Predicate;

public final class PredicateAdapter implements Predicate {
    public final int kind;
    public final Object target;

    public PredicateAdapter(int kind, Object group) {
        this.kind = kind;
        this.target = group;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            case 0:
                return !((B.s_2) target).d((B.g_2) obj);
            default:
                return ((TileKey2) target).sameTileBlock((TileKey2) obj);
        }
    }
}
