// Stand-in for the map engine (modified VTM): a map element (VTM MapElement).
package y;

import app.util.GrowableArray;

public class b_2 extends app.geo.GeometryShape {
    public final F.i_2 i;
    /** Layer. */
    public int h;

    public b_2() {
        i = (F.i_2) tags;
    }

    public b_2(b_2 other) {
        this();
        type = other.type;
        priority = other.priority;
        h = other.h;
        for (int n = 0; n < other.length; n += 2) addPoint(other.points[n], other.points[n + 1]);
        for (int n = 0; n < other.tags.size; n++) tags.add(other.tags.items[n]);
        i.b = tags.size;
    }

    @Override
    protected GrowableArray newTags() {
        return new F.i_2();
    }

    /** Clears geometry and tags. */
    public void i() {
        reset();
        tags.size = 0;
        i.b = 0;
    }

    public void e(int type) {
        setType(type);
    }

    public void g() {
        startLine();
    }

    public void h() {
        setType(4);
    }

    /** A hole follows; the stand-in keeps all rings in one point list. */
    public void f() {
    }

    public void a(float x, float y) {
        addPoint(x, y);
    }

    /** Building outline. */
    public boolean j() {
        return i.c("building:outline") != null;
    }

    /** Building part. */
    public boolean k() {
        return i.c("building:part") != null;
    }
}
