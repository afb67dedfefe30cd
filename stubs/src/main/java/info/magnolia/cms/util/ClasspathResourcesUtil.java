// Stand-in for the CMS class of this name: lists the files in the class path's folders and jars.
package info.magnolia.cms.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClasspathResourcesUtil {
    public interface Filter {
        boolean accept(String name);
    }

    /**
     * Names start with "/", such as "/a/b.groovy".
     */
    public static String[] findResources(Filter filter) {
        Set<String> names = new TreeSet<String>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // The folders answer for "", the jars for their manifest.
            for (URL url : Collections.list(loader.getResources(""))) {
                if ("file".equals(url.getProtocol())) {
                    collectFolder(new File(url.toURI()), "/", filter, names);
                }
            }
            // A jar is found here only through its META-INF/MANIFEST.MF, so a jar without one is
            // left out, unlike the CMS class, which walks the class loader's URLs.
            for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (!entry.isDirectory() && filter.accept("/" + entry.getName())) {
                            names.add("/" + entry.getName());
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
        return names.toArray(new String[0]);
    }

    private static void collectFolder(File folder, String prefix, Filter filter, Set<String> names) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                collectFolder(file, name + "/", filter, names);
            } else if (filter.accept(name)) {
                names.add(name);
            }
        }
    }
}
