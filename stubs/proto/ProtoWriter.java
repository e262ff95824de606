// Stand-in for protobuf CodedOutputStream over a stream: com.google.protobuf.CodedOutputStream encodes into the buffer.
package proto;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public final class ProtoWriter {
    public final OutputStream out;
    public final byte[] buffer = new byte[4096];
    /**
     * Bytes reach out only on a near-full write; CodedOutputStream also has flush().
     */
    public int position;

    public ProtoWriter(OutputStream out) {
        this.out = out;
    }

    public void writeUInt32NoTag(int value) throws IOException {
        if (buffer.length - position < 5) {
            out.write(buffer, 0, position);
            position = 0;
        }
        CodedOutputStream encoder = CodedOutputStream.newInstance(buffer, position, buffer.length - position);
        encoder.writeUInt32NoTag(value);
        position += encoder.getTotalBytesWritten();
    }
}
