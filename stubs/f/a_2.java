// Stand-in for mapbox-vector-tile GeomCmdHdr: the command of a header as GeomCmd ordinal + 1 (0 if unknown).
package f;

import com.wdtinc.mapbox_vector_tile.encoding.GeomCmd;
import com.wdtinc.mapbox_vector_tile.encoding.GeomCmdHdr;

public final class a_2 {
    public static int a(int cmdHdr) {
        GeomCmd cmd = GeomCmdHdr.getCmd(cmdHdr);
        return cmd == null ? 0 : cmd.ordinal() + 1;
    }
}
