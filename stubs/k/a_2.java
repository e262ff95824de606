// Stand-in for JTS index.chain.MonotoneChain: overlaps are computed by org.locationtech.jts.index.chain.MonotoneChain.
package k;

import org.locationtech.jts.index.chain.MonotoneChain;

public final class a_2 {
    public h.a_2[] a;
    public int b;
    public int c;
    public h.e_2 d;
    public Object e;
    public int f;

    public h.e_2 b() {
        if (d == null) {
            d = new h.e_2(a[b].a, a[c].a, a[b].b, a[c].b);
        }
        return d;
    }

    public void a(int start0, int end0, a_2 other, int start1, int end1, T.b_2 action) {
        // The action sees new JTS chains over copied coordinates, not this.
        new MonotoneChain(h.a_2.toJts(a), start0, end0, e)
            .computeOverlaps(new MonotoneChain(h.a_2.toJts(other.a), start1, end1, other.e), action);
    }
}
