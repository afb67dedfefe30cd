// Stand-in for the CMS class of this name: one property of a node, read as empty while missing.
package info.magnolia.cms.core;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class NodeData {
    private final Node node;
    private final String name;

    public NodeData(Node node, String name) {
        this.node = node;
        this.name = name;
    }

    /**
     * A null value removes the property.
     */
    public void setValue(String value) throws RepositoryException {
        node.setProperty(name, value);
    }

    public void setValue(boolean value) throws RepositoryException {
        node.setProperty(name, value);
    }

    public boolean getBoolean() {
        try {
            return node.hasProperty(name) && node.getProperty(name).getBoolean();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString() {
        try {
            return node.hasProperty(name) ? node.getProperty(name).getString() : "";
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }
}
