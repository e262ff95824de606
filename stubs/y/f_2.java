// Stand-in for the map engine (modified VTM): a tag (VTM Tag).
package y;

public class f_2 extends app.geo.Tag {
    public f_2(String name) {
        super(name);
    }

    public f_2(String key, String value) {
        super(key, value);
    }
}
