/*
 * Defines how deep a sync root is covered, as two flags: the root's direct children, and anything
 * below them.
 */
package com.fenvetro.dxsync.api;

public enum Scope {
    FOLDER_AND_SUBFOLDERS(true, true),
    FOLDER_ONLY(true, false),
    /**
     * Skips the root's direct children yet still descends into each of them.
     */
    SUBFOLDERS_ONLY(false, true);

    private final boolean includeFolder;
    private final boolean includeSubfolders;

    Scope(boolean includeFolder, boolean includeSubfolders) {
        this.includeFolder = includeFolder;
        this.includeSubfolders = includeSubfolders;
    }

    public boolean isIncludeFolder() {
        return includeFolder;
    }

    public boolean isIncludeSubfolders() {
        return includeSubfolders;
    }
}
