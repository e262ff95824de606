// Stand-in for protobuf LazyStringArrayList: a parsed message's repeated string field.
package b;

import java.util.List;

public final class d2 {
    public final List<String> b_3;

    public d2(List<String> values) {
        b_3 = values;
    }

    public String get(int index) {
        return b_3.get(index);
    }
}
