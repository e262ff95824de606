// Stand-in for slf4j Util's ClassContextSecurityManager: exposes the calling classes.
package Z;

public final class e_2 extends SecurityManager {
    @Override
    public Class<?>[] getClassContext() {
        return super.getClassContext();
    }
}
