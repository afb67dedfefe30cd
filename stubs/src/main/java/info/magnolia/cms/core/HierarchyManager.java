// Stand-in for the CMS class of this name: a thin wrapper of one javax.jcr.Session.
package info.magnolia.cms.core;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

public class HierarchyManager {
    private final Session session;

    public HierarchyManager(Session session) {
        this.session = session;
    }

    public void refresh(boolean keepChanges) throws RepositoryException {
        session.refresh(keepChanges);
    }

    public boolean isExist(String path) {
        try {
            // Only nodes count here, so a property's path gives false in this stub, unlike the CMS
            // class, which checks for any item.
            return session.nodeExists(path);
        } catch (RepositoryException e) {
            return false;
        }
    }

    public Content getContent(String path) throws RepositoryException {
        return new Content(session.getNode(path));
    }

    public void delete(String path) throws RepositoryException {
        session.getItem(path).remove();
    }

    public void save() throws RepositoryException {
        session.save();
    }

    public void moveTo(String source, String destination) throws RepositoryException {
        session.move(source, destination);
    }

    public Content getRoot() throws RepositoryException {
        return new Content(session.getRootNode());
    }

    public Workspace getWorkspace() {
        return session.getWorkspace();
    }
}
