// Stand-in for protobuf CodedInputStream.newInstance(byte[], int, int, boolean).
package b;

public class l_2 {
    public static j d(byte[] data, int offset, int length, boolean immutable) {
        return new j(data, offset, length);
    }
}
