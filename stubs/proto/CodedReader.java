// Stand-in for protobuf CodedInputStream under the name TransportationTile uses: the same reader as b.j.
package proto;

import java.io.IOException;

public class CodedReader extends b.j {
    public CodedReader(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    public int readOffset() {
        return getTotalBytesRead();
    }

    public int readInt() throws IOException {
        return in.readInt32();
    }
}
