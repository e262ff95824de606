// Stand-in for slf4j Logger: hands calls to org.slf4j.Logger.
package X;

import org.slf4j.Logger;

public final class b_2 {
    private final Logger logger;

    b_2(Logger logger) {
        this.logger = logger;
    }

    public String getName() {
        return logger.getName();
    }

    public void e(Object geometryType) {
        logger.error("readGeometry(): Unhandled geometry type [{}]", geometryType);
    }
}
