package com.fenvetro.dxsync.update.tasks;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;
import info.magnolia.module.delta.TaskExecutionException;

import javax.jcr.RepositoryException;

/**
 * Sets a role's permissions for a path in its acl_&lt;kind&gt; list, adding the entry where there is
 * none; with subnodes, the entry for &lt;path&gt;/* too.
 */
public class UpdatePermissionTask extends AbstractRepositoryTask {
    /**
     * Shared with RemovePermissionTask, so both tasks work on the same role nodes.
     */
    static final String ROLES_WORKSPACE = "userroles";

    private final String roleName;
    private final String aclKind;
    private final String path;
    /**
     * Written as a long to each entry's permissions property.
     */
    private final long permission;
    private final boolean includeSubnodes;

    public UpdatePermissionTask(String name, String description, String roleName, String aclKind, String path, long permission, boolean includeSubnodes) {
        super(name, description);
        this.roleName = roleName;
        this.aclKind = aclKind;
        this.path = path;
        this.permission = permission;
        this.includeSubnodes = includeSubnodes;
    }

    @Override
    protected void doExecute(InstallContext installContext) throws RepositoryException, TaskExecutionException {
        HierarchyManager hm = installContext.getHierarchyManager(ROLES_WORKSPACE);
        // A missing role fails the task with the repository's PathNotFoundException.
        Content acl = ContentUtil.getOrCreateContent(hm.getContent("/" + roleName), "acl_" + aclKind, ItemType.CONTENTNODE);
        setPermission(acl, path);
        if (includeSubnodes) {
            setPermission(acl, path + "/*");
        }
    }

    private void setPermission(Content acl, String entryPath) throws RepositoryException {
        // Only the first entry with exactly this path is updated; any later duplicate keeps its
        // old value.
        for (Content entry : acl.getChildren()) {
            if (entryPath.equals(NodeDataUtil.getString(entry, "path"))) {
                entry.setNodeData("permissions", permission);
                return;
            }
        }
        // A new entry takes the lowest free numeric name, checked without regard to case: with
        // entries 0, 1 and 3, it becomes 2.
        int index = 0;
        while (ContentUtil.getCaseInsensitive(acl, String.valueOf(index)) != null) {
            index++;
        }
        Content entry = acl.createContent(String.valueOf(index), ItemType.CONTENTNODE);
        entry.setNodeData("path", entryPath);
        entry.setNodeData("permissions", permission);
    }
}
