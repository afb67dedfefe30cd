/*
 * Repository task in the userroles workspace. It looks up the role node /<roleName>, finds its
 * acl_<kind> child without regard to case, and deletes each entry whose path property matches
 * exactly.
 */
package com.fenvetro.dxsync.update.tasks;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;
import info.magnolia.module.delta.TaskExecutionException;

import javax.jcr.RepositoryException;

/**
 * Deletes a role's entries for a path from its acl_&lt;kind&gt; list; with subnodes, those for
 * &lt;path&gt;/* too. Other entries stay.
 */
public class RemovePermissionTask extends AbstractRepositoryTask {
    private final String roleName;
    private final String aclKind;
    private final String path;
    private final boolean includeSubnodes;

    public RemovePermissionTask(String name, String description, String roleName, String aclKind, String path, boolean includeSubnodes) {
        super(name, description);
        this.roleName = roleName;
        this.aclKind = aclKind;
        this.path = path;
        this.includeSubnodes = includeSubnodes;
    }

    @Override
    protected void doExecute(InstallContext installContext) throws RepositoryException, TaskExecutionException {
        HierarchyManager hm = installContext.getHierarchyManager(UpdatePermissionTask.ROLES_WORKSPACE);
        // A missing role fails the task with the repository's PathNotFoundException.
        Content acl = ContentUtil.getCaseInsensitive(hm.getContent("/" + roleName), "acl_" + aclKind);
        // A role without that list has nothing to remove, so the task ends without error.
        if (acl == null) {
            return;
        }
        for (Content entry : acl.getChildren()) {
            String entryPath = NodeDataUtil.getString(entry, "path");
            if (entryPath.equals(path) || (includeSubnodes && entryPath.equals(path + "/*"))) {
                entry.delete();
            }
        }
    }
}
