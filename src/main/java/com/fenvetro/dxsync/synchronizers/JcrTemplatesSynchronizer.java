/*
 * Stores template source in the templates workspace as an mgnl:content node with the stream's
 * UTF-8 text, enabled and with autoImport off, creating parent folders as mgnl:folder. All
 * properties and the modification date are set before one save. The session is refreshed without
 * keeping changes on entry and again in the finally block, so unsaved changes of a failed write
 * are discarded.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.SyncConfig;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.context.SystemContext;

import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class JcrTemplatesSynchronizer extends JcrSynchronizerBase {
    public JcrTemplatesSynchronizer(SyncConfig config, SystemContext context) {
        super(config, context, "templates", ItemType.FOLDER, ItemType.CONTENT);
    }

    @Override
    public void updateOrCreateResource(InputStream is, String resourceName) throws Exception {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        try {
            hm.refresh(false);
            Content parent = getOrCreateResourceParent(resourceName, hm);

            final String resourceNodeName = getResourceNodeName(resourceName);
            final Content node = ContentUtil.getOrCreateContent(parent, resourceNodeName, ItemType.CONTENT);

            node.setNodeData("enabled", Boolean.TRUE);
            node.setNodeData("autoImport", Boolean.FALSE);
            node.getMetaData().setModificationDate();

            StringWriter sw = new StringWriter();
            // Reads the stream without closing it.
            IOUtils.copy(is, sw, "utf-8");
            node.setNodeData("text", sw.getBuffer().toString());

            hm.save();
        } finally {
            hm.refresh(false);
        }
    }

}
