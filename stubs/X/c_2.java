// Stand-in for slf4j LoggerFactory: hands calls to org.slf4j.LoggerFactory.
package X;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.Util;

public final class c_2 {
    public static final boolean d = Util.safeGetBooleanSystemProperty("slf4j.detectLoggerNameMismatch");

    public static b_2 b(String name) {
        return new b_2(LoggerFactory.getLogger(name));
    }
}
