// Stand-in for the DMS module's class of this name: stores a document in the dms workspace.
package info.magnolia.module.dms.util;

import info.magnolia.cms.beans.config.MIMEMapping;
import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.context.MgnlContext;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class DMSUtil {
    /**
     * For "/a/b.png", a document node "b" at "/a/b" with the bytes, the extension and the MIME type;
     * missing parents are made as content. Nothing is saved.
     */
    public static Content addDocument(InputStream is, String path) throws RepositoryException {
        HierarchyManager hm = MgnlContext.getSystemContext().getHierarchyManager("dms");
        int slash = path.lastIndexOf('/');
        String fileName = path.substring(slash + 1);
        int dot = fileName.lastIndexOf('.');
        String extension = dot < 0 ? "" : fileName.substring(dot + 1);
        Content parent = ContentUtil.createPath(hm, path.substring(0, slash), ItemType.CONTENT, false);
        Content document = parent.createContent(dot < 0 ? fileName : fileName.substring(0, dot), ItemType.CONTENTNODE);
        Node node = document.getJCRNode();
        node.setProperty("document", node.getSession().getValueFactory().createBinary(is));
        document.setNodeData("extension", extension);
        document.setNodeData("contentType", MIMEMapping.getMIMEType(extension));
        return document;
    }
}
