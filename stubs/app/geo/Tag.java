// Stand-in for the map engine (modified VTM): a tag (VTM Tag).
package app.geo;

public class Tag {
    public final String key, value;

    /** A name tag. */
    public Tag(String name) {
        this("name", name);
    }

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
