/*
 * Shared JCR logic for synchronizers that map relative resource names to nodes under the
 * configured target path in one workspace. Subclasses supply the workspace and the item types used
 * for folders and for resources. The resource type decides which nodes getCurrentResources lists,
 * and the folder type is used when missing parents are created. Delete and rename refresh the
 * session without keeping changes, save, and refresh again in a finally block.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.Scope;
import com.fenvetro.dxsync.api.SyncConfig;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.context.SystemContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public abstract class JcrSynchronizerBase extends SynchronizerBase {

    protected final SystemContext context;
    protected final String workspace;
    private final ItemType folderType;
    private final ItemType resourceType;

    public JcrSynchronizerBase(SyncConfig config, SystemContext context, String workspace, ItemType folderType, ItemType resourceType) {
        super(config);
        this.context = context;
        this.workspace = workspace;
        this.folderType = folderType;
        this.resourceType = resourceType;
    }

    /**
     * E.g. toPath "/modules/site" and name "css/main" give "/modules/site/css/main"; names use "/"
     * as their separator.
     */
    protected String getResourcePath(String resourceName) {
        return config.getToPath() + "/" + resourceName;
    }

    protected String getParentPath(String resourceName) {
        return StringUtils.substringBeforeLast(getResourcePath(resourceName), "/");
    }

    /**
     * Takes the last path segment, e.g. "css/main" gives "main".
     */
    protected String getResourceNodeName(String resourceName) {
        if (resourceName.contains("/")) {
            return StringUtils.substringAfterLast(resourceName, "/");
        } else {
            return resourceName;
        }
    }

    protected Content getOrCreateResourceParent(String resourceName, HierarchyManager hm) throws RepositoryException {
        Content parent;
        String parentPath = getParentPath(resourceName);
        if (hm.isExist(parentPath)) {
            parent = hm.getContent(parentPath);
        } else {
            // Missing ancestors are created with the subclass's folder type.
            parent = ContentUtil.createPath(hm, parentPath, folderType, true);
        }
        return parent;
    }

    /**
     * Converts platform separators to "/" and drops the extension, e.g. "css\main.css" on Windows
     * gives "css/main".
     */
    public String mapFileToResource(String file) {
        return FilenameUtils.removeExtension(StringUtils.replace(file, File.separator, "/"));
    }

    public void deleteResource(String resourceName) throws RepositoryException {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        try {
            hm.refresh(false);
            hm.delete(getResourcePath(resourceName));
            hm.save();
        } finally {
            hm.refresh(false);
        }
    }

    public void renameResource(String oldResourceName, String newResourceName) throws RepositoryException {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        try {
            hm.refresh(false);
            hm.moveTo(getResourcePath(oldResourceName), getResourcePath(newResourceName));
            hm.save();
        } finally {
            hm.refresh(false);
        }
    }

    public List<String> getCurrentResources() throws RepositoryException {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        hm.refresh(false);
        // A target path that does not exist yet yields an empty list.
        if (!hm.isExist(config.getToPath())) {
            return new ArrayList<String>();
        }

        List<String> res = new ArrayList<String>();
        Content resourcesFolder = hm.getContent(config.getToPath());

        collectResources(config.getScope(), resourcesFolder, resourceType, "", res);

        return res;
    }

    /**
     * Recursion always uses FOLDER_AND_SUBFOLDERS, so only the top call honours the scope, and
     * every child is descended into whatever its type. E.g. with resource type mgnl:content, take
     * root children "a" (content, no children) and "f" (a folder holding "b"). FOLDER_ONLY gives
     * [a], SUBFOLDERS_ONLY gives [f/b] and FOLDER_AND_SUBFOLDERS gives [a, f/b].
     */
    private void collectResources(Scope scope, Content folder, ItemType type, String prefix, List<String> res) throws RepositoryException {
        for (Content child : folder.getChildren()) {
            if (scope.isIncludeFolder()) {
                if (child.getItemType().equals(type)) { //it is a resource node
                    res.add(prefix + child.getName());
                }
            }
            if (scope.isIncludeSubfolders()) {
                collectResources(Scope.FOLDER_AND_SUBFOLDERS, child, type, prefix + child.getName() + "/", res);
            }
        }
    }

}
