/*
 * Mirrors files onto disk under the web application's root directory rather than into a
 * repository. Resource names are relative file paths that keep their extensions. This lets each
 * write, delete or rename of a .jsp file also wipe Tomcat's compiled-JSP directory, so the page is
 * recompiled. That directory is worked out once in the constructor from system properties.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.SyncConfig;

import info.magnolia.cms.core.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MgnlFileSynchronizer extends SynchronizerBase {
    private final String magnoliaFilesDir;
    private final String tomcatJspCacheDir;

    public MgnlFileSynchronizer(SyncConfig config) {
        super(config);
        // The target directory is toPath resolved against the application root, e.g. root
        // "/opt/app" and toPath "docroot" give "/opt/app/docroot".
        magnoliaFilesDir = new File(Path.getAppRootDir(), config.getToPath()).getAbsolutePath();
        String tomcatDir = System.getProperty("catalina.home");
        if (tomcatDir == null) {
            log.warn("Will not clear JSP cache. JSP files probably will not be synchronized without restart");
            tomcatJspCacheDir = null;
        } else {
            // With catalina.home "C:\tomcat" and magnolia.webapp "author" this gives
            // "C:\tomcat\work\Catalina\localhost\author\org\apache\jsp".
            String localhostDir = tomcatDir + "\\" + "work\\Catalina\\localhost";
            String applicationDir = localhostDir + "\\" + System.getProperty("magnolia.webapp");
            tomcatJspCacheDir = applicationDir + "\\org\\apache\\jsp";
        }
    }

    public String mapFileToResource(String file) {
        return file;
    }

    /**
     * Returns a new empty list on every call.
     */
    public List<String> getCurrentResources() throws IOException {
        List<String> res = new ArrayList<String>();

        return res;
    }

    @Override
    public void updateOrCreateResource(InputStream is, String resourceName) throws IOException {
        File file = new File(magnoliaFilesDir, resourceName);
        // Creates any missing parent directories first; the input stream is left open for the
        // caller.
        FileUtils.forceMkdir(file.getParentFile());
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            IOUtils.copy(is, os);
            //TODO: move this to decorator
            if (resourceName.endsWith(".jsp")) {
                clearJspCache();
            }
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    public void deleteResource(String resourceName) throws IOException {
        // A failure to delete is only logged, and the JSP cache is still cleared for .jsp names.
        if (!new File(magnoliaFilesDir, resourceName).delete()) {
            log.error("Can't delete resource " + magnoliaFilesDir + "\\" + resourceName);
        }
        if (resourceName.endsWith(".jsp")) {
            clearJspCache();
        }
    }

    public void renameResource(String oldResourceName, String newResourceName) throws IOException {
        if (!new File(magnoliaFilesDir, oldResourceName).renameTo(new File(magnoliaFilesDir, newResourceName))) {
            log.error("Can't rename resource " + magnoliaFilesDir + "\\" + oldResourceName);
        }
        // Either name ending in .jsp clears the cache.
        if (oldResourceName.endsWith(".jsp")  || newResourceName.endsWith(".jsp")) {
            clearJspCache();
        }
    }

    private void clearJspCache() throws IOException {
        if (tomcatJspCacheDir != null) {
            FileUtils.deleteDirectory(new File(tomcatJspCacheDir));
        }
    }


}
