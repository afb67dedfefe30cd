// Stand-in for the CMS class of this name: property helpers over Content.
package info.magnolia.cms.util;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.NodeData;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

public class NodeDataUtil {
    /**
     * The property's value, or "" when it is missing.
     */
    public static String getString(Content node, String name) {
        return node.getNodeData(name).getString();
    }

    public static NodeData getOrCreate(Content node, String name) throws RepositoryException {
        return getOrCreate(node, name, PropertyType.STRING);
    }

    public static NodeData getOrCreate(Content node, String name, int type) throws RepositoryException {
        return node.hasNodeData(name) ? node.getNodeData(name) : node.createNodeData(name, type);
    }
}
