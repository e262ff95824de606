// Stand-in for the map engine (modified VTM): a tag set (VTM TagSet).
package app.util;

import java.util.Arrays;

import app.geo.Tag;

public class GrowableArray {
    public int size;
    public Tag[] items = new Tag[8];

    public void add(Tag tag) {
        if (size == items.length) items = Arrays.copyOf(items, size * 2 + 1);
        items[size++] = tag;
    }
}
