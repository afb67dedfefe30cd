/*
 * Ensures a boolean property on one node of a workspace holds a given value. On execution it looks
 * up the node by path, gets or creates the property with the boolean type, reads it, and writes
 * the new value only when the two differ.
 */
package com.fenvetro.dxsync.update.tasks;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.NodeData;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;
import info.magnolia.module.delta.TaskExecutionException;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

/**
 * This task sets the value of a boolean property on the given repository/node to another value.
 */
public class SetBooleanPropertyTask extends AbstractRepositoryTask {
    private final String workspaceName;
    private final String nodePath;
    private final String propertyName;
    private final boolean newValue;

    public SetBooleanPropertyTask(String workspaceName, String nodePath, String propertyName, boolean newValue) {
        // The short constructor builds the task name from the path, e.g. "/modules/x" and
        // "enabled" give "Set /modules/x/enabled".
        this("Set " + nodePath + "/" + propertyName, workspaceName, nodePath, propertyName, newValue);
    }

    public SetBooleanPropertyTask(String taskName, String workspaceName, String nodePath, String propertyName, boolean newValue) {
        super(taskName, "Sets " + nodePath + "/" + propertyName + " to " + newValue + ".");

        this.workspaceName = workspaceName;
        this.nodePath = nodePath;
        this.propertyName = propertyName;
        this.newValue = newValue;
    }

    @Override
    protected void doExecute(InstallContext installContext) throws RepositoryException, TaskExecutionException {
        final HierarchyManager hm = installContext.getHierarchyManager(workspaceName);
        // Only the property is created on demand here; the node itself is not.
        final Content node = hm.getContent(nodePath);
        final NodeData property = NodeDataUtil.getOrCreate(node, propertyName, PropertyType.BOOLEAN);
        final boolean actualValue = property.getBoolean();

        // Writing only on a difference leaves a property that already holds the right value
        // untouched.
        if (newValue != actualValue)
            property.setValue(newValue);
    }
}
