// Stand-in for protobuf CodedInputStream under its shrunk name: proto.ProtoReader with the shrunk method names.
package b;

import java.io.IOException;

import proto.ProtoReader;

public class j extends ProtoReader {
    public j(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    public boolean E() throws IOException {
        return isAtEnd();
    }

    public int z() throws IOException {
        return readTag();
    }

    public String y() throws IOException {
        return readString();
    }

    public int s() throws IOException {
        return readRawVarint32();
    }

    public int D() {
        return getTotalBytesRead();
    }

    public void K(int size) throws IOException {
        skipRawBytes(size);
    }

    public int f(int length) throws IOException {
        return pushLimit(length);
    }

    public void e(int oldLimit) {
        popLimit(oldLimit);
    }

    public boolean C(int tag) throws IOException {
        return skipField(tag);
    }
}
