// Stand-in for the CMS interface of this name: one step of a module's install.
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

public interface Task {
    String getName();

    String getDescription();

    void execute(InstallContext installContext) throws TaskExecutionException;
}
