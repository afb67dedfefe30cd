// Stand-in for the CMS class of this name: a thin wrapper of one javax.jcr.Node.
package info.magnolia.cms.core;

import java.util.ArrayList;
import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

public class Content {
    private final Node node;

    public Content(Node node) {
        this.node = node;
    }

    public Node getJCRNode() {
        return node;
    }

    public String getName() {
        try {
            return node.getName();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives every child node whatever its type. The CMS's Content.getChildren() with no argument
     * gives only the children of this node's own type, with mgnl:content used for the root.
     */
    public Collection<Content> getChildren() throws RepositoryException {
        Collection<Content> children = new ArrayList<Content>();
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            children.add(new Content(it.nextNode()));
        }
        return children;
    }

    public ItemType getItemType() throws RepositoryException {
        return new ItemType(getNodeTypeName());
    }

    public boolean isNodeType(String type) throws RepositoryException {
        return node.isNodeType(type);
    }

    public String getNodeTypeName() throws RepositoryException {
        return node.getPrimaryNodeType().getName();
    }

    public Content createContent(String name, ItemType type) throws RepositoryException {
        return new Content(node.addNode(name, type.getSystemName()));
    }

    public void delete() throws RepositoryException {
        node.remove();
    }

    public NodeData setNodeData(String name, String value) throws RepositoryException {
        node.setProperty(name, value);
        return getNodeData(name);
    }

    public NodeData setNodeData(String name, boolean value) throws RepositoryException {
        node.setProperty(name, value);
        return getNodeData(name);
    }

    public NodeData setNodeData(String name, long value) throws RepositoryException {
        node.setProperty(name, value);
        return getNodeData(name);
    }

    public boolean hasNodeData(String name) throws RepositoryException {
        return node.hasProperty(name);
    }

    public NodeData createNodeData(String name) throws RepositoryException {
        return createNodeData(name, PropertyType.STRING);
    }

    /**
     * Creates the property with the empty value of its type: "", false or 0.
     */
    public NodeData createNodeData(String name, int type) throws RepositoryException {
        String empty = type == PropertyType.BOOLEAN ? "false" : type == PropertyType.STRING ? "" : "0";
        node.setProperty(name, empty, type);
        return getNodeData(name);
    }

    public NodeData getNodeData(String name) {
        return new NodeData(node, name);
    }

    public MetaData getMetaData() {
        return new MetaData(node);
    }
}
