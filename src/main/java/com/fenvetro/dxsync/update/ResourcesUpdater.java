package com.fenvetro.dxsync.update;

import com.fenvetro.dxsync.update.strategies.Strategies;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.module.InstallContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

/**
 * Installs, reinstalls or removes bootstrap files as their strategy decides.
 */
public class ResourcesUpdater {
    private final InstallContext installContext;

    public ResourcesUpdater(InstallContext installContext) {
        this.installContext = installContext;
    }

    /**
     * Hands the bootstrap file, such as /mgnl-bootstrap/foo/config.modules.foo.settings.xml, to the
     * strategy of that name: installOnce, keepUpToDate or remove.
     */
    public void update(String resource, String strategyName) throws RepositoryException, IOException {
        Strategies.INSTANCE.getStrategy(strategyName).process(new ResourceInfo(installContext, resource), this);
    }

    /**
     * Replaces the node with the file's content under its parent (missing parents are made) and
     * records the file's MD5 on it.
     */
    public void bootstrapResource(ResourceInfo resourceInfo) throws RepositoryException, IOException {
        deleteResource(resourceInfo);
        HierarchyManager hm = installContext.getHierarchyManager(resourceInfo.getWorkspace());
        String parentPath = StringUtils.substringBeforeLast(resourceInfo.getNodePath(), "/");
        ContentUtil.createPath(hm, parentPath, ItemType.CONTENT, true);
        hm.getWorkspace().importXML(StringUtils.defaultIfEmpty(parentPath, "/"), new ByteArrayInputStream(resourceInfo.getContent()),
                ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
        hm.getContent(resourceInfo.getNodePath()).setNodeData(ResourceInfo.MD5_PROPERTY, resourceInfo.getCheckSum());
        hm.save();
    }

    /**
     * Removes the node if it is there.
     */
    public void deleteResource(ResourceInfo resourceInfo) throws RepositoryException {
        if (resourceInfo.isExist()) {
            HierarchyManager hm = installContext.getHierarchyManager(resourceInfo.getWorkspace());
            hm.delete(resourceInfo.getNodePath());
            hm.save();
        }
    }
}
