/*
 * Base for the synchronizers: it keeps the config, which getConfig hands to the folder watcher for
 * relisting. It also turns the File form of updateOrCreateResource into the stream form that
 * subclasses implement.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.SyncConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the configuration and hands each file's content to the stream form of
 * updateOrCreateResource.
 */
public abstract class SynchronizerBase implements ResourcesSynchronizer {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final SyncConfig config;

    public SynchronizerBase(SyncConfig config) {
        this.config = config;
    }

    public SyncConfig getConfig() {
        return config;
    }

    /**
     * A missing file throws FileNotFoundException to the caller. Once the file is open, the stream
     * is closed in finally whether the write succeeds or throws.
     */
    public void updateOrCreateResource(File file, String resourceName) throws Exception {
        InputStream is = new FileInputStream(file);
        try {
            updateOrCreateResource(is, resourceName);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    protected abstract void updateOrCreateResource(InputStream is, String resourceName) throws Exception;
}
