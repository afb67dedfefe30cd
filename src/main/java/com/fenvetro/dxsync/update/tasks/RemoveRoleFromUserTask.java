/*
 * Takes the named role away from the named user through the user manager obtained from
 * SecuritySupport.
 */
package com.fenvetro.dxsync.update.tasks;

import info.magnolia.cms.security.SecuritySupport;
import info.magnolia.cms.security.User;
import info.magnolia.cms.security.UserManager;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractTask;
import info.magnolia.module.delta.TaskExecutionException;

/**
 * Removes a role from a user.
 */
public class RemoveRoleFromUserTask extends AbstractTask {

    private final String username;
    private final String rolename;

    public RemoveRoleFromUserTask(String taskName, String username, String rolename) {
        super(taskName, "Removing user \"" + username + "\" from role \"" + rolename + "\"");
        this.username = username;
        this.rolename = rolename;
    }

    public void execute(InstallContext ctx) throws TaskExecutionException {
        final UserManager userManager = SecuritySupport.Factory.getInstance().getUserManager();
        final User user = userManager.getUser(username);
        // A missing user is only reported as a warning to the install context. The task does not
        // fail.
        if (user == null) {
            ctx.warn("User \"" + username + "\" not found, can't remove the \"" + rolename + "\" role.");
        } else {
            try {
                user.removeRole(rolename);
            } catch (UnsupportedOperationException e) {
                ctx.warn("Can't remove the user \"" + username + "\" to the \"" + rolename + "\" role due to an unsupported operation exception. This is most likely the case if the users are managed externaly.");
            }
        }
    }
}
