// Stand-in for JTS OrdinateFormat: hands the work to org.locationtech.jts.io.OrdinateFormat.
package m;

import org.locationtech.jts.io.OrdinateFormat;

public class b_2 extends OrdinateFormat {
    public static final b_2 b = new b_2();

    public String a(double value) {
        return format(value);
    }
}
