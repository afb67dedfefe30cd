// Stand-in for the CMS class of this name: what an install task is given; warnings are kept.
package info.magnolia.module;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.context.MgnlContext;

import java.util.ArrayList;
import java.util.List;

public class InstallContext {
    private final List<String> warnings = new ArrayList<String>();

    public HierarchyManager getHierarchyManager(String workspace) {
        return MgnlContext.getSystemContext().getHierarchyManager(workspace);
    }

    public HierarchyManager getConfigHierarchyManager() {
        return getHierarchyManager("config");
    }

    public void warn(String message) {
        warnings.add(message);
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
