// Stand-in for protobuf Parser: parses with the real generated message's parser and wraps the result.
package b;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.util.function.Function;

public final class d_2<M> {
    private final Parser<M> parser;
    private final Function<M, ?> wrap;

    public d_2(Parser<M> parser, Function<M, ?> wrap) {
        this.parser = parser;
        this.wrap = wrap;
    }

    public Object e(InputStream input) throws InvalidProtocolBufferException {
        return wrap.apply(parser.parseFrom(input));
    }

    public Object c(CodedInputStream input) throws InvalidProtocolBufferException {
        return wrap.apply(parser.parseFrom(input));
    }

    public Object parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return c(input);
    }
}
