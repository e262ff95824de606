// Stand-in for JTS strtree.ItemBoundable.
package l;

public final class b_2 {
    public Object a;
    public Object b;
}
