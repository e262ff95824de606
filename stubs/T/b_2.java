// Stand-in for JTS MCIndexNoder's SegmentOverlapAction: hands overlapping segments to the finder.
package T;

import org.locationtech.jts.index.chain.MonotoneChain;
import org.locationtech.jts.index.chain.MonotoneChainOverlapAction;

public final class b_2 extends MonotoneChainOverlapAction {
    public Z.d_2 b;

    public b_2(int kind, boolean flag) {
    }

    @Override
    public void overlap(MonotoneChain chain0, int start0, MonotoneChain chain1, int start1) {
        b.a((o.a_2) chain0.getContext(), start0, (o.a_2) chain1.getContext(), start1);
    }
}
