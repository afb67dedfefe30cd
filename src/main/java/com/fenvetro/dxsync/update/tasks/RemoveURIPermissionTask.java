/*
 * Specialises RemovePermissionTask for URI entries. The constructor fixes the type argument to
 * "uri" and the last flag to false, and forwards the role name and URI.
 */
package com.fenvetro.dxsync.update.tasks;

/**
 * Removes a URI permission from a role.
 */
public class RemoveURIPermissionTask extends RemovePermissionTask {
    public static final int DENY = 0;
    public static final int GET = 8;
    public static final int GET_POST = 63;

    public RemoveURIPermissionTask(String name, String description, String roleName, String uri, int permission) {
        super(name, description, roleName, "uri", uri, false);
    }
}
