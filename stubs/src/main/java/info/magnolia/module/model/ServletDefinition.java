// Stand-in for the CMS class of this name: a servlet's name, class and URL patterns.
package info.magnolia.module.model;

import java.util.Arrays;
import java.util.List;

public class ServletDefinition {
    private final String name;
    private final String className;
    private final List<String> mappings;

    public ServletDefinition(String name, String className, String... mappings) {
        this.name = name;
        this.className = className;
        this.mappings = Arrays.asList(mappings);
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public List<String> getMappings() {
        return mappings;
    }
}
