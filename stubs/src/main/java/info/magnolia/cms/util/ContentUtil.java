// Stand-in for the CMS class of this name: node helpers over Content.
package info.magnolia.cms.util;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class ContentUtil {
    public static Content getOrCreateContent(Content parent, String name, ItemType type) throws RepositoryException {
        Node node = parent.getJCRNode();
        return node.hasNode(name) ? new Content(node.getNode(name)) : parent.createContent(name, type);
    }

    /**
     * With replaceAll, the descendants of the node's old type change too.
     */
    public static void changeNodeType(Content node, ItemType newType, boolean replaceAll) throws RepositoryException {
        ItemType oldType = node.getItemType();
        node.getJCRNode().setPrimaryType(newType.getSystemName());
        if (replaceAll) {
            for (Content child : collectAllChildren(node, oldType)) {
                child.getJCRNode().setPrimaryType(newType.getSystemName());
            }
        }
    }

    /**
     * The first child whose name equals the given one but for case, or null.
     */
    public static Content getCaseInsensitive(Content parent, String name) throws RepositoryException {
        for (Content child : parent.getChildren()) {
            if (child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * All descendants of the given type, at any depth.
     */
    public static List<Content> collectAllChildren(Content node, ItemType type) throws RepositoryException {
        List<Content> result = new ArrayList<Content>();
        for (Content child : node.getChildren()) {
            if (child.getItemType().equals(type)) {
                result.add(child);
            }
            result.addAll(collectAllChildren(child, type));
        }
        return result;
    }

    /**
     * Walks the absolute path from the root, creating each missing node with the given type.
     */
    public static Content createPath(HierarchyManager hm, String path, ItemType type, boolean save) throws RepositoryException {
        Content node = hm.getRoot();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                node = getOrCreateContent(node, name, type);
            }
        }
        if (save) {
            hm.save();
        }
        return node;
    }
}
