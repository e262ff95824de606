// Stand-in for JTS Envelope: hands the work to org.locationtech.jts.geom.Envelope.
package h;

import org.locationtech.jts.geom.Envelope;

public class e_2 extends Envelope {
    public e_2() {
    }

    public e_2(double x1, double x2, double y1, double y2) {
        super(x1, x2, y1, y2);
    }

    public boolean j() {
        return isNull();
    }

    public boolean g(Envelope other) {
        return intersects(other);
    }
}
