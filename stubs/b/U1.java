// Stand-in for protobuf GeneratedMessageV3 and its static invokeOrDie.
package b;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class U1 {
    public static Object u(Method method, Object object, Object... params) {
        try {
            return method.invoke(object, params);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            // Wraps an Error cause too; protobuf rethrows Errors unwrapped.
            throw new RuntimeException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
}
