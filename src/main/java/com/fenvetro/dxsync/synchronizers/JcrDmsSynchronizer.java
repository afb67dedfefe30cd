/*
 * Copies a single file into the dms workspace as a document, and skips the write when an MD5
 * checksum stored on the existing node matches the file's bytes. The file is read fully into
 * memory and hashed. On a mismatch any old node is deleted, and a new document is added under the
 * system context with the checksum stored on it. The session is refreshed without keeping changes
 * before and after, so saves from other sessions are seen and unsaved edits from a failure are
 * dropped.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.SyncConfig;

import info.magnolia.cms.beans.config.MIMEMapping;
import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.module.dms.util.DMSUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.jcr.PathNotFoundException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NotImplementedException;

public class JcrDmsSynchronizer extends JcrSynchronizerBase {
    /**
     * Static flag so the MIME mapping is loaded only once, on the first update.
     */
    private static boolean mimeTypesInitialized = false;
    private static final String MD5_PROPERTY = "md5_checksum";

    public JcrDmsSynchronizer(SyncConfig config, SystemContext context) {
        super(config, context, "dms", ItemType.CONTENT, ItemType.CONTENTNODE);
    }

    @Override
    public void updateOrCreateResource(File file, String resourceName) throws Exception {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        FileInputStream is = null;
        try {
            initializeMimeTypesIfNotYet();

            hm.refresh(false);

            is = new FileInputStream(file);
            final byte[] fileContent = IOUtils.toByteArray(is);
            final String md5 = DigestUtils.md5Hex(fileContent);

            // Starts true, so a missing node leads to a write: its lookup throws and is only
            // logged. A node without the property yields a null checksum, which never equals the
            // hex digest.
            boolean needUpdate = true;
            try {
                Content resource = hm.getContent(getResourcePath(resourceName));
                String cachedMd5 = NodeDataUtil.getString(resource, MD5_PROPERTY);
                needUpdate = !md5.equals(cachedMd5);
            } catch (Exception e) {
                log.info("Can't check md5 for " + resourceName + " because of " + e.getMessage());
            }

            if (!needUpdate) {
                return;
            }

            // A node that does not exist yet is simply left to be created.
            try {
                deleteResource(resourceName);
            } catch (PathNotFoundException ignored) {
                //OK
            }

            MgnlContext.doInSystemContext(new MgnlContext.Op<Void, Exception>() {
                public Void exec() throws Exception {
                    Content content =
                            DMSUtil.addDocument(new ByteArrayInputStream(fileContent), getResourcePath(resourceName) + "." + FilenameUtils.getExtension(file.getPath()));
                    content.setNodeData(MD5_PROPERTY, md5);
                    return null;
                }
            });

            hm.save();
        } finally {
            IOUtils.closeQuietly(is);
            hm.refresh(false);
        }
    }

    @Override
    protected void updateOrCreateResource(InputStream is, String resourceName) throws Exception {
        throw new NotImplementedException("This version of this method is not implemented");
    }

    private static void initializeMimeTypesIfNotYet() {
        if (!mimeTypesInitialized) {
            MIMEMapping.init();
            mimeTypesInitialized = true;
        }
    }

}
