// Stand-in for JTS PrecisionModel: hands the work to org.locationtech.jts.geom.PrecisionModel.
package h;

import org.locationtech.jts.geom.PrecisionModel;

public class r_2 extends PrecisionModel {
    public static final PrecisionModel.Type c = FLOATING;
    public PrecisionModel.Type a;
}
