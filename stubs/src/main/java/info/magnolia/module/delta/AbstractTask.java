// Stand-in for the CMS class of this name: a task with a name, a description and a log.
package info.magnolia.module.delta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTask implements Task {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private final String name;
    private final String description;

    public AbstractTask(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
