// Stand-in for the CMS class of this name: the web application's root folder.
package info.magnolia.cms.core;

import java.io.File;

public class Path {
    /**
     * From the system property magnolia.app.rootdir, else the working folder.
     */
    public static File getAppRootDir() {
        return new File(System.getProperty("magnolia.app.rootdir", "."));
    }
}
