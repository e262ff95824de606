// Stand-in for protobuf Parser: parses with the real generated message's parser and wraps the result.
package b;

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

    public Object e(InputStream input) throws b2 {
        try {
            return wrap.apply(parser.parseFrom(input));
        } catch (InvalidProtocolBufferException ex) {
            throw new b2(ex);
        }
    }

    public Object c(j input) throws b2 {
        try {
            return wrap.apply(parser.parseFrom(input.in));
        } catch (InvalidProtocolBufferException ex) {
            throw new b2(ex);
        }
    }

    public Object parseFrom(j input) throws b2 {
        return c(input);
    }
}
