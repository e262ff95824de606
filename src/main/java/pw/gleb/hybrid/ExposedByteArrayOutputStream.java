/*
 * Collects written bytes and lets them be read back as an input stream over the same buffer and
 * current count.
 */
package pw.gleb.hybrid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

    public ExposedByteArrayOutputStream(int initial) {
        super(initial);
    }

    // Reads the written bytes without copying the buffer
    public final ByteArrayInputStream toInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }

}
