/*
 * Holds one sync setup: a source path, how deep to scan it, what kind of resource it holds and the
 * target path.
 */
package com.fenvetro.dxsync.api;

public class SyncConfig {
    private final String fromPath;
    private final Scope scope;
    private final ResourceType resourceType;
    private final String toPath;

    /**
     * No argument is checked, so null values are stored as given and surface only where a getter's
     * result is used.
     */
    public SyncConfig(String fromPath, Scope scope, ResourceType resourceType, String toPath) {
        this.fromPath = fromPath;
        this.toPath = toPath;
        this.scope = scope;
        this.resourceType = resourceType;
    }

    public String getFromPath() {
        return fromPath;
    }

    public String getToPath() {
        return toPath;
    }

    public Scope getScope() {
        return scope;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }
}
