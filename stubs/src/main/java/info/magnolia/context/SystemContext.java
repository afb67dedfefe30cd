// Stand-in for the CMS class of this name: an in-memory Jackrabbit repository with the CMS's node
// types, and one admin session per thread and workspace.
package info.magnolia.context;

import info.magnolia.cms.core.HierarchyManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

public class SystemContext {
    private final RepositoryImpl repository;
    private final ThreadLocal<Map<String, HierarchyManager>> managers = ThreadLocal.withInitial(HashMap::new);

    SystemContext() {
        try (InputStream config = SystemContext.class.getResourceAsStream("repository.xml")) {
            String home = Files.createTempDirectory("dxsync-repository").toString();
            repository = RepositoryImpl.create(RepositoryConfig.create(config, home));
            Session session = login(null);
            CndImporter.registerNodeTypes(new InputStreamReader(
                    SystemContext.class.getResourceAsStream("nodetypes.cnd"), StandardCharsets.UTF_8), session);
            session.logout();
        } catch (Exception e) {
            throw new IllegalStateException("Can't start the repository", e);
        }
    }

    /**
     * This thread's session of the workspace, which is made on first use.
     */
    public HierarchyManager getHierarchyManager(String workspace) {
        return managers.get().computeIfAbsent(workspace, name -> {
            try {
                try {
                    return new HierarchyManager(login(name));
                } catch (NoSuchWorkspaceException e) {
                    // In this stub a missing workspace is created on its first request, while the
                    // CMS class opens only the workspaces it is configured with.
                    Session session = login(null);
                    session.getWorkspace().createWorkspace(name);
                    session.logout();
                    return new HierarchyManager(login(name));
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private Session login(String workspace) throws RepositoryException {
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()), workspace);
    }
}
