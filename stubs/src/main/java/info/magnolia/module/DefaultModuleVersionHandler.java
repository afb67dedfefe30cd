// Stand-in for the CMS class of this name: a fresh install runs the module's extra tasks.
package info.magnolia.module;

import info.magnolia.module.delta.Task;

import java.util.ArrayList;
import java.util.List;

public class DefaultModuleVersionHandler {
    /**
     * The tasks that the CMS runs to install the module for the first time.
     */
    public List<Task> getInstallTasks(InstallContext installContext) {
        return getExtraInstallTasks(installContext);
    }

    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        return new ArrayList<Task>();
    }
}
