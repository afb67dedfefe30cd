/*
 * Registers under the name "installOnce" and bootstraps a resource through the updater only while
 * it is absent, so later runs leave it untouched.
 */
package com.fenvetro.dxsync.update.strategies;

import com.fenvetro.dxsync.update.ResourceInfo;
import com.fenvetro.dxsync.update.ResourcesUpdater;

import java.io.IOException;

import javax.jcr.RepositoryException;

public class InstallOnceStrategy extends Strategy {

    public InstallOnceStrategy() {
        super("installOnce");
    }

    @Override
    public void process(ResourceInfo resourceInfo, ResourcesUpdater updater) throws RepositoryException, IOException {
        // An existing resource is never overwritten here, even if its source content has since
        // changed.
        if (resourceInfo.isExist()) return;
        updater.bootstrapResource(resourceInfo);
    }

}
