// Stand-in for protobuf CodedInputStream.newInstance under the name TransportationTile uses (b.l_2).
package proto;

public class ReaderFactory extends ProtoReaders {
    public static CodedReader newReader(byte[] data, int offset, int length, boolean immutable) {
        return new CodedReader(data, offset, length);
    }
}
