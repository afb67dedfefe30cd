// Stand-in for the CMS class of this name: MIME types from the Java runtime's own table.
package info.magnolia.cms.beans.config;

import java.net.FileNameMap;
import java.net.URLConnection;

public class MIMEMapping {
    private static FileNameMap mapping;

    public static void init() {
        mapping = URLConnection.getFileNameMap();
    }

    public static String getMIMEType(String extension) {
        if (mapping == null) {
            init();
        }
        String type = mapping.getContentTypeFor("file." + extension);
        return type != null ? type : "application/octet-stream";
    }
}
