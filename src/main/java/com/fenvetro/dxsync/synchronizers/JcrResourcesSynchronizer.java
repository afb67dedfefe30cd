/*
 * Writes text resources such as JavaScript and CSS into the resources workspace as mgnl:content
 * nodes, creating missing parent folders as mgnl:folder. Each node gets the stream's UTF-8 text
 * plus a template and an extension chosen from the configured resource type. A resource and a
 * folder can share a path, so writing a resource turns a folder node there into content. Deleting
 * a resource that still has content children turns it back into a folder instead of removing it.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.SyncConfig;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.context.SystemContext;

import java.io.InputStream;

import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;

public class JcrResourcesSynchronizer extends JcrSynchronizerBase {
    public JcrResourcesSynchronizer(SyncConfig config, SystemContext context) {
        super(config, context, "resources", ItemType.FOLDER, ItemType.CONTENT);
    }

    @Override
    public void updateOrCreateResource(InputStream is, String resourceName) throws Exception {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        try {
            hm.refresh(false);

            Content parent = getOrCreateResourceParent(resourceName, hm);

            final String resourceNodeName = getResourceNodeName(resourceName);
            Content node = ContentUtil.getOrCreateContent(parent, resourceNodeName, ItemType.CONTENT);

            // A resource named like an existing folder takes over that node, e.g. "a" after "a/b"
            // had created folder "a". The node is looked up again after the type change is saved
            // and refreshed.
            if (node.getItemType().equals(ItemType.FOLDER)) {
                log.info("Changing node type of resource:" + getResourcePath(resourceName) + " to mgnl:content");
                ContentUtil.changeNodeType(node, ItemType.CONTENT, false);
                hm.save();
                hm.refresh(false);
                node = ContentUtil.getCaseInsensitive(parent, resourceNodeName);
            }

            String content = IOUtils.toString(is, "utf-8");

            node.getMetaData().setTemplate(getTemplate());
            node.getMetaData().setModificationDate();

            NodeDataUtil.getOrCreate(node, "text").setValue(content);
            NodeDataUtil.getOrCreate(node, "extension").setValue(getExtension());
            // These four properties are set to null on every write.
            NodeDataUtil.getOrCreate(node, "version").setValue((String) null);
            NodeDataUtil.getOrCreate(node, "source").setValue((String) null);
            NodeDataUtil.getOrCreate(node, "rights").setValue((String) null);
            NodeDataUtil.getOrCreate(node, "modelClass").setValue((String) null);

            hm.save();
        } finally {
            hm.refresh(false);
        }
    }

    /**
     * Maps the resource type to a template name; any type other than the four resource kinds
     * throws here, during an update rather than at construction.
     */
    private String getTemplate() {
        switch (config.getResourceType()) {
            case RESOURCE_PROCESSED_JS:
                return "processedJs";
            case RESOURCE_JS:
                return "js";
            case RESOURCE_PROCESSED_CSS:
                return "processedCss";
            case RESOURCE_CSS:
                return "css";
            default:
                throw new IllegalArgumentException("Invalid resource type");
        }
    }

    /**
     * Processed and plain variants share an extension, e.g. RESOURCE_PROCESSED_CSS gives template
     * "processedCss" but extension "css".
     */
    private String getExtension() {
        switch (config.getResourceType()) {
            case RESOURCE_PROCESSED_JS:
                return "js";
            case RESOURCE_JS:
                return "js";
            case RESOURCE_PROCESSED_CSS:
                return "css";
            case RESOURCE_CSS:
                return "css";
            default:
                throw new IllegalArgumentException("Invalid resource type");
        }
    }

    @Override
    public void deleteResource(String resourceName) throws RepositoryException {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        try {
            hm.refresh(false);
            final String resourcePath = getResourcePath(resourceName);
            // Deleting a path that is already gone does nothing.
            if (!hm.isExist(resourcePath)) {
                return;
            }

            Content content = hm.getContent(resourcePath);
            // Child content nodes keep the node alive as a folder, so those resources survive.
            if (!ContentUtil.collectAllChildren(content, ItemType.CONTENT).isEmpty()) {
                log.info("Changing node type of resource:" + getResourcePath(resourceName) + " to mgnl:folder");
                ContentUtil.changeNodeType(content, ItemType.FOLDER, false);
            } else {
                hm.delete(resourcePath);
            }
            hm.save();
        } finally {
            hm.refresh(false);
        }
    }
}
