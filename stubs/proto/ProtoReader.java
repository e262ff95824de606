// Stand-in for protobuf CodedInputStream: hands every call to com.google.protobuf.CodedInputStream.
package proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

public class ProtoReader {
    public final CodedInputStream in;

    public ProtoReader(byte[] data, int offset, int length) {
        in = CodedInputStream.newInstance(data, offset, length);
    }

    public boolean isAtEnd() throws IOException {
        return in.isAtEnd();
    }

    public int readTag() throws IOException {
        return in.readTag();
    }

    public String readString() throws IOException {
        return in.readString();
    }

    public int readRawVarint32() throws IOException {
        return in.readRawVarint32();
    }

    public int readSInt32() throws IOException {
        return in.readSInt32();
    }

    public int pushLimit(int length) throws IOException {
        return in.pushLimit(length);
    }

    public void popLimit(int oldLimit) {
        in.popLimit(oldLimit);
    }

    public int getBytesUntilLimit() {
        return in.getBytesUntilLimit();
    }

    public int getTotalBytesRead() {
        return in.getTotalBytesRead();
    }

    public boolean skipField(int tag) throws IOException {
        return in.skipField(tag);
    }

    public void skipRawBytes(int size) throws IOException {
        in.skipRawBytes(size);
    }
}
