package com.fenvetro.dxsync.update;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.module.InstallContext;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.RepositoryException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A bootstrap file on the class path, named &lt;folders&gt;/&lt;workspace&gt;.&lt;node path with
 * dots&gt;.xml: for example /mgnl-bootstrap/foo/config.modules.foo.settings.xml holds the node
 * /modules/foo/settings of the workspace config.
 */
public class ResourceInfo {
    static final String MD5_PROPERTY = "md5_checksum";

    private final String workspace;
    private final String nodePath;
    private final byte[] content;
    private final HierarchyManager hm;

    public ResourceInfo(InstallContext installContext, String resource) throws IOException {
        String name = StringUtils.removeEnd(StringUtils.substringAfterLast(resource, "/"), ".xml");
        this.workspace = StringUtils.substringBefore(name, ".");
        this.nodePath = "/" + StringUtils.replace(StringUtils.substringAfter(name, "."), ".", "/");
        InputStream is = ResourceInfo.class.getResourceAsStream(resource);
        try {
            this.content = IOUtils.toByteArray(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
        this.hm = installContext.getHierarchyManager(workspace);
    }

    public String getWorkspace() {
        return workspace;
    }

    public String getNodePath() {
        return nodePath;
    }

    public byte[] getContent() {
        return content;
    }

    public boolean isExist() {
        return hm.isExist(nodePath);
    }

    /**
     * MD5 of the file, as the DMS synchronizers compute theirs.
     */
    public String getCheckSum() {
        return DigestUtils.md5Hex(content);
    }

    /**
     * MD5 recorded when the file was last bootstrapped; null when the node is missing.
     */
    public String getBootstrapedChecksum() throws RepositoryException {
        return isExist() ? NodeDataUtil.getString(hm.getContent(nodePath), MD5_PROPERTY) : null;
    }
}
