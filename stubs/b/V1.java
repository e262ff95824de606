// Stand-in for protobuf IntArrayList: a parsed message's repeated int field as an array.
package b;

import java.util.AbstractList;
import java.util.List;

public final class V1 extends AbstractList<Integer> {
    public final int[] b_3;
    public final int c;

    public V1(List<Integer> values) {
        c = values.size();
        b_3 = new int[c];
        for (int n = 0; n < c; n++) {
            b_3[n] = values.get(n);
        }
    }

    @Override
    public Integer get(int index) {
        e(index);
        return b_3[index];
    }

    @Override
    public int size() {
        return c;
    }

    public void e(int index) {
        if (index < 0 || index >= c) {
            throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + c);
        }
    }
}
