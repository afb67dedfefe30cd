/*
 * Unpacks a .zip or .jar archive into the dms workspace, one document per file entry, under a node
 * named after the archive. The archive bytes are hashed and compared with an md5_checksum property
 * on the existing node. On a mismatch the old node is deleted and the bytes are written to a
 * temporary file so ZipFile can read them. Each entry is then added under the system context
 * before a single save. Only a non-recursive scope is accepted.
 */
package com.fenvetro.dxsync.synchronizers;

import com.fenvetro.dxsync.api.SyncConfig;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.module.dms.util.DMSUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.jcr.PathNotFoundException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class JcrDmsZipSynchronizer extends JcrSynchronizerBase {
    /**
     * Charset used to decode entry names in the archive.
     */
    private static final String ZIP_ENCODING = "CP437";
    private static final String MD5_PROPERTY = "md5_checksum";

    public JcrDmsZipSynchronizer(SyncConfig config, SystemContext context) {
        super(config, context, "dms", ItemType.CONTENT, ItemType.CONTENT);
        // Both scopes that include subfolders fail here, leaving FOLDER_ONLY as the only accepted
        // scope.
        if (config.getScope().isIncludeSubfolders()) {
            throw new IllegalArgumentException("Zip synchronizer doesn't support subfolders!");
        }
    }

    @Override
    public String mapFileToResource(String file) {
        //TODO: check if this is needed
        if (!file.endsWith(".zip") && !file.endsWith(".jar")) {
            return null;
        }
        return super.mapFileToResource(file);
    }

    @Override
    public void updateOrCreateResource(InputStream is, String resourceName) throws Exception {
        final HierarchyManager hm = context.getHierarchyManager(workspace);
        File tmpFile = null;
        ZipFile zip = null;
        try {
            hm.refresh(false);

            final byte[] fileContent = IOUtils.toByteArray(is);

            final String md5 = DigestUtils.md5Hex(fileContent);

            // A missing node makes the lookup throw, which is logged and leaves the flag true, so
            // the archive is unpacked.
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

            try {
                deleteResource(resourceName);
            } catch (PathNotFoundException ignored) {
                //OK
            }

            tmpFile = File.createTempFile("dms_zipsync", ".zip");

            FileUtils.writeByteArrayToFile(tmpFile, fileContent);
            zip = new ZipFile(tmpFile, ZIP_ENCODING);
            List zipEntries = EnumerationUtils.toList(zip.getEntries());
            // Entries are added in the reverse of the order the archive lists them.
            Collections.reverse(zipEntries);
            for (Object zipEntry : zipEntries) {
                processEntry(zip, (ZipEntry) zipEntry, resourceName);
            }

            hm.save();
            log.info("Updating of " + resourceName + " succeeded");
        } finally {
            // The refresh discards anything unsaved if unpacking failed, and the temporary copy is
            // removed on every path out.
            hm.refresh(false);
            ZipFile.closeQuietly(zip);
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Skips macOS metadata, meaning anything under "__MACOSX" and any ".DS_Store" file.
     */
    private void processEntry(ZipFile zip, ZipEntry entry, String resourceName) throws Exception {
        //TODO: think about sorting
        if (entry.getName().startsWith("__MACOSX") || entry.getName().endsWith(".DS_Store")) {
            return;
        }

        // directories are created implicitly by their documents
        if (!entry.isDirectory()) {
            processFile(zip, entry, resourceName);
        }

    }

    private void processFile(ZipFile zip, final ZipEntry entry, final String resourceName) throws Exception {
        final InputStream stream = zip.getInputStream(entry);

        MgnlContext.doInSystemContext(new MgnlContext.Op<Void, Exception>() {
            public Void exec() throws Exception {
                // Entry names keep their folders, e.g. resource "ui" with entry "js/app.js" and
                // toPath "/libs" gives "/libs/ui/js/app.js".
                String path = getResourcePath(resourceName) + "/" + entry.getName();
                log.info("Creating document " + path);
                Content node = DMSUtil.addDocument(stream, path);
                // Stamps the new document's modification date in its metadata.
                node.getMetaData().setModificationDate();
                return null;
            }
        });


        IOUtils.closeQuietly(stream);
    }

}
