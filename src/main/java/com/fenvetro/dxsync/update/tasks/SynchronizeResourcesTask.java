/*
 * Starts synchronization of the repository path named in a SyncConfig by handing that config to
 * Synchronizer.initSynchronization.
 */
package com.fenvetro.dxsync.update.tasks;

import com.fenvetro.dxsync.api.SyncConfig;
import com.fenvetro.dxsync.api.Synchronizer;

import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractTask;
import info.magnolia.module.delta.TaskExecutionException;

/**
 * Init synchronization of resources with files from file system
 */
public class SynchronizeResourcesTask extends AbstractTask {
    private final SyncConfig config;

    public SynchronizeResourcesTask(SyncConfig config) {
        // Both the name and the description call config.getToPath(), so config must be non-null
        // when the task is built.
        super("Synchronize " + config.getToPath(), "Init synchronization of " + config.getToPath() + " with file system");
        this.config = config;
    }

    @Override
    public void execute(InstallContext installContext) throws TaskExecutionException {
        Synchronizer.initSynchronization(config);
    }
}
