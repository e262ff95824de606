// Stand-in for protobuf InvalidProtocolBufferException under its shrunk name: the same as proto.ParseException.
package b;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

import proto.ParseException;

public class b2 extends ParseException {
    public b2(InvalidProtocolBufferException cause) {
        super(cause);
    }

    public IOException f() {
        return unfinished();
    }
}
