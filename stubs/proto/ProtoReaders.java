// Stand-in for protobuf CodedInputStream.newInstance under the name TileClipper uses (b.l_2).
package proto;

public class ProtoReaders extends b.l_2 {
    public static ProtoReader newInstance(byte[] data, int offset, int length, boolean immutable) {
        return new ProtoReader(data, offset, length);
    }
}
