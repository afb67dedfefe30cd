/*
 * Base type for update strategies. Each one carries a fixed name, used as its lookup key in
 * Strategies, and its process method decides how the updater handles one resource.
 */
package com.fenvetro.dxsync.update.strategies;

import com.fenvetro.dxsync.update.ResourceInfo;
import com.fenvetro.dxsync.update.ResourcesUpdater;

import java.io.IOException;

import javax.jcr.RepositoryException;

public abstract class Strategy {
    private final String name;

    protected Strategy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void process(ResourceInfo resourceInfo, ResourcesUpdater updater) throws RepositoryException, IOException;
}
