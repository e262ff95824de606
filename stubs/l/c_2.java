// Stand-in for JTS STRtree's node: children and bounds, searched by org.locationtech.jts.index.strtree.STRtree.
package l;

import java.util.ArrayList;

import org.locationtech.jts.index.strtree.STRtree;

public final class c_2 {
    public ArrayList a;
    public Object b;
    STRtree tree;

    public Object getBounds() {
        return b;
    }
}
