// Stand-in for protobuf's repeated-field ReflectionInvoker: looks up the generated accessors of a field.
package b;

import java.lang.reflect.Method;

public final class M1 {
    public final Method a_3;
    public final Method b_3;
    public final Method c;
    public final Method e;
    public final Method h;

    /**
     * Looks up five accessors; protobuf's invoker also finds set, builder indexed get and count
     * methods.
     */
    public M1(String name, Class<?> messageType, Class<?> builderType) {
        a_3 = method(messageType, "get" + name + "List");
        b_3 = method(builderType, "get" + name + "List");
        c = method(messageType, "get" + name, int.class);
        e = method(builderType, "add" + name, c.getReturnType());
        h = method(builderType, "clear" + name);
    }

    private static Method method(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
    }
}
