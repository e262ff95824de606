// Stand-in for the map engine (modified VTM): a singly linked list node (VTM Inlist).
package W;

public class b_2 {
    public b_2 a;

    /** Pushes item in front of list. */
    public static b_2 a(b_2 list, b_2 item) {
        if (item.a != null) throw new IllegalArgumentException("'item' is a list");
        item.a = list;
        return item;
    }
}
