// Stand-in for the map engine (modified VTM): a tag set (VTM TagSet).
package F;

public final class i_2 extends app.util.GrowableArray {
    /** Count, kept equal to size. */
    public int b;

    public void a(y.f_2 tag) {
        add(tag);
        b = size;
    }

    /** The value for key, or null. */
    public String c(String key) {
        for (int n = 0; n < size; n++) {
            if (items[n].key.equals(key)) return items[n].value;
        }
        return null;
    }
}
