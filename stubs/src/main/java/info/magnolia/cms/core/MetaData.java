// Stand-in for the CMS class of this name: the template and modification date, kept on the node.
package info.magnolia.cms.core;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class MetaData {
    private final Node node;

    public MetaData(Node node) {
        this.node = node;
    }

    public void setTemplate(String template) throws RepositoryException {
        node.setProperty("mgnl:template", template);
    }

    public void setModificationDate() throws RepositoryException {
        node.setProperty("mgnl:lastmodified", Calendar.getInstance());
    }
}
