/*
 * Specialises UpdatePermissionTask for URI entries. It forwards the role name, URI and permission
 * level, with the type fixed to "uri" and the last flag fixed to false.
 */
package com.fenvetro.dxsync.update.tasks;

/**
 * Updates a URI permission of a role.
 */
public class UpdateURIPermissionTask extends UpdatePermissionTask {
    public static final int DENY = 0;
    public static final int GET = 8;
    public static final int GET_POST = 63;

    public UpdateURIPermissionTask(String name, String description, String roleName, String uri, int permission) {
        super(name, description, roleName, "uri", uri, permission, false);
    }
}
