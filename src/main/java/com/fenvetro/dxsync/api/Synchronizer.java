/*
 * Static entry point that bundles its arguments into a SyncConfig and hands it to SyncModule to
 * start syncing.
 */
package com.fenvetro.dxsync.api;

import com.fenvetro.dxsync.SyncModule;

public class Synchronizer {
    public static void initSynchronization(String fromPath, Scope scope, ResourceType resourceType, String toPath) {
        initSynchronization(new SyncConfig(fromPath, scope, resourceType, toPath));
    }

    public static void initSynchronization(SyncConfig syncConfig) {
        SyncModule.initSynchronization(syncConfig);
    }
}
