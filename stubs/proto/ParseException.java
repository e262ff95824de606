// Stand-in for protobuf InvalidProtocolBufferException: wraps the real one.
package proto;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public class ParseException extends IOException {
    public ParseException(InvalidProtocolBufferException cause) {
        super(cause.getMessage(), cause);
    }

    public IOException unfinished() {
        return ((InvalidProtocolBufferException) getCause()).unwrapIOException();
    }
}
