/*
 * Operations a synchronizer exposes: map a source file path to a resource name, list existing
 * resources, and create, update, delete or rename one by name.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.SyncConfig;

import java.io.File;
import java.util.List;

public interface ResourcesSynchronizer {
    SyncConfig getConfig();

    String mapFileToResource(String file);

    List<String> getCurrentResources() throws Exception;

    void updateOrCreateResource(File file, String resourceName) throws Exception;

    void deleteResource(String resourceName) throws Exception;

    void renameResource(String oldResourceName, String newResourceName) throws Exception;

}
