// Stand-in for JTS STRtree: packs and queries with org.locationtech.jts.index.strtree.STRtree.
package l;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.strtree.STRtree;

public final class d_2 {
    public c_2 a;
    public boolean b;
    public ArrayList c;
    public int d;

    /**
     * Ignores level; one flat node holds all items, where STRtree packs them into levels.
     */
    public c_2 a(List items, int level) {
        c_2 root = new c_2();
        root.a = new ArrayList(items);
        root.tree = new STRtree(d);
        h.e_2 bounds = new h.e_2();
        for (Object item : items) {
            Envelope envelope = (Envelope) ((b_2) item).a;
            root.tree.insert(envelope, ((b_2) item).b);
            bounds.expandToInclude(envelope);
        }
        root.b = bounds;
        return root;
    }

    public static void c(h.e_2 search, c_2 node, List matches) {
        matches.addAll(node.tree.query(search));
    }
}
