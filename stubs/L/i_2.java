// Stand-in for JTS GeometryFactory: hands the work to org.locationtech.jts.geom.GeometryFactory.
package L;

import org.locationtech.jts.geom.GeometryFactory;

public class i_2 extends GeometryFactory {
    public h.r_2 a;
}
