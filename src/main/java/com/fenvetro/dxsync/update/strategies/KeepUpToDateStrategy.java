/*
 * Registers under the name "keepUpToDate" and re-bootstraps a resource whenever its current
 * checksum differs from the checksum recorded when it was last bootstrapped.
 */
package com.fenvetro.dxsync.update.strategies;

import com.fenvetro.dxsync.update.ResourceInfo;
import com.fenvetro.dxsync.update.ResourcesUpdater;

import java.io.IOException;

import javax.jcr.RepositoryException;

public class KeepUpToDateStrategy extends Strategy {

    protected KeepUpToDateStrategy() {
        super("keepUpToDate");
    }

    @Override
    public void process(ResourceInfo resourceInfo, ResourcesUpdater updater) throws RepositoryException, IOException {
        // Equal checksums mean nothing changed. equals is called on getCheckSum(), so that value
        // must be non-null.
        if (resourceInfo.getCheckSum().equals(resourceInfo.getBootstrapedChecksum())) return;
        updater.bootstrapResource(resourceInfo);
    }

}
