/*
 * Stores Groovy code in the scripts workspace as an enabled mgnl:content node holding the stream's
 * UTF-8 text, creating parent folders as mgnl:folder. The script flag is true only for
 * GROOVY_SCRIPT, so GROOVY_CLASS and any other type give false. Changes are saved once, and the
 * session is refreshed without keeping changes before and after.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.ResourceType;
import com.fenvetro.dxsync.api.SyncConfig;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.context.SystemContext;

import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class JcrScriptsSynchronizer extends JcrSynchronizerBase {
    public JcrScriptsSynchronizer(SyncConfig config, SystemContext context) {
        super(config, context, "scripts", ItemType.FOLDER, ItemType.CONTENT);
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
            node.setNodeData("script", config.getResourceType() == ResourceType.GROOVY_SCRIPT);
            node.getMetaData().setModificationDate();

            StringWriter sw = new StringWriter();
            // The stream is read here but not closed, so the caller keeps ownership of it.
            IOUtils.copy(is, sw, "utf-8");
            node.setNodeData("text", sw.getBuffer().toString());

            hm.save();
        } finally {
            hm.refresh(false);
        }
    }

}
