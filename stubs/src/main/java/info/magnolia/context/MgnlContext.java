// Stand-in for the CMS class of this name: gives the system context, which every call here has.
package info.magnolia.context;

public class MgnlContext {
    private static SystemContext systemContext;

    public interface Op<R, E extends Throwable> {
        R exec() throws E;
    }

    /**
     * Starts the repository on first use, once per JVM.
     */
    public static synchronized SystemContext getSystemContext() {
        if (systemContext == null) {
            systemContext = new SystemContext();
        }
        return systemContext;
    }

    public static <R, E extends Throwable> R doInSystemContext(Op<R, E> op) throws E {
        return op.exec();
    }
}
