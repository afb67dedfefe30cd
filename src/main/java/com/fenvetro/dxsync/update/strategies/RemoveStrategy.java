/*
 * Registers under the name "remove" and deletes a resource through the updater when it exists,
 * doing nothing when it is already absent.
 */
package com.fenvetro.dxsync.update.strategies;

import com.fenvetro.dxsync.update.ResourceInfo;
import com.fenvetro.dxsync.update.ResourcesUpdater;

import java.io.IOException;

import javax.jcr.RepositoryException;

public class RemoveStrategy extends Strategy {

    public RemoveStrategy() {
        super("remove");
    }

    @Override
    public void process(ResourceInfo resourceInfo, ResourcesUpdater updater) throws RepositoryException, IOException {
        // Skipping absent resources keeps repeated runs from asking the updater to delete them
        // again.
        if (!resourceInfo.isExist()) return;
        updater.deleteResource(resourceInfo);
    }

}
