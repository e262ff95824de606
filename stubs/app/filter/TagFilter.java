// Stand-in for the map engine (modified VTM): a tag (VTM Tag) used as a filter value.
package app.filter;

public class TagFilter extends app.geo.Tag {
    public TagFilter(String key, String value) {
        super(key, value);
    }
}
