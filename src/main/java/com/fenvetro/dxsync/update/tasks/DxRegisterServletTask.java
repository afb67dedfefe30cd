/*
 * Registers a servlet as the library's RegisterServletTask does, but first deletes any node
 * already stored under /server/filters/servlets for that servlet name in the config workspace, so
 * registration starts from a fresh node.
 */
package com.fenvetro.dxsync.update.tasks;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.RegisterServletTask;
import info.magnolia.module.delta.TaskExecutionException;
import info.magnolia.module.model.ServletDefinition;

import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds to original register servlet task clearing old registered servlet node.
 */
public class DxRegisterServletTask extends RegisterServletTask {
    /**
     * The logger is created for the parent class, so messages from here appear under that class's
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger(RegisterServletTask.class);

    public DxRegisterServletTask(ServletDefinition servletDefinition) {
        super(servletDefinition);
    }

    @Override
    public void execute(InstallContext installContext) throws TaskExecutionException {
        try {
            String servletPath = "/server/filters/servlets/" + getServletDefinition().getName();
            HierarchyManager hm = installContext.getConfigHierarchyManager();
            if (hm.isExist(servletPath)) {
                hm.delete(servletPath);
            }
        } catch (RepositoryException e) {
            // A failed delete is only logged, and registration below still runs.
            log.error("Cannot delete servlet node in servlet filter.", e);
        }
        super.execute(installContext);
    }
}
