/*
 * Runs each install task of this package against the in-memory repository, then checks what it
 * leaves behind. It looks in the userroles, config and scripts workspaces, in the user manager and
 * in the context's warnings. Every test instance gets a fresh InstallContext, so its warnings list
 * starts empty. The repository sessions are kept per thread, and one user manager serves the whole
 * JVM, and the tests use distinct role, node and user names. Results are read back through
 * NodeDataUtil, where a missing property reads as "" or false.
 */
package com.fenvetro.dxsync.update.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.security.SecuritySupport;
import info.magnolia.cms.security.User;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.TaskExecutionException;
import info.magnolia.module.model.ServletDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.PropertyType;

import org.junit.Test;

public class InstallTasksTest {
    private final InstallContext installContext = new InstallContext();

    /**
     * Turns each child of the role's acl_uri node into "path=permissions", in child order, so a
     * whole list compares as one string such as "[/docroot=8]". getContent throws when the role
     * has no acl_uri node.
     */
    private List<String> aclPaths(String role) throws Exception {
        List<String> paths = new ArrayList<String>();
        HierarchyManager hm = installContext.getHierarchyManager("userroles");
        for (Content entry : hm.getContent("/" + role + "/acl_uri").getChildren()) {
            paths.add(NodeDataUtil.getString(entry, "path") + "=" + NodeDataUtil.getString(entry, "permissions"));
        }
        return paths;
    }

    @Test
    public void updateURIPermissionAddsThenChangesTheEntry() throws Exception {
        // The role node must exist and be saved first, since the task throws for a missing role,
        // as permissionTaskFailsForAMissingRole checks.
        ContentUtil.createPath(installContext.getHierarchyManager("userroles"), "/editors", ItemType.CONTENT, true);
        new UpdateURIPermissionTask("t", "d", "editors", "/docroot", UpdateURIPermissionTask.GET).execute(installContext);
        assertEquals("[/docroot=8]", aclPaths("editors").toString());

        // Running again for the same path with GET_POST must rewrite the one entry's permissions
        // to 63, not add a second entry.
        new UpdateURIPermissionTask("t", "d", "editors", "/docroot", UpdateURIPermissionTask.GET_POST).execute(installContext);
        assertEquals("[/docroot=63]", aclPaths("editors").toString());
    }

    @Test
    public void removeURIPermissionDeletesOnlyThatPath() throws Exception {
        ContentUtil.createPath(installContext.getHierarchyManager("userroles"), "/authors", ItemType.CONTENT, true);
        new UpdateURIPermissionTask("t", "d", "authors", "/a", UpdateURIPermissionTask.GET).execute(installContext);
        new UpdateURIPermissionTask("t", "d", "authors", "/b", UpdateURIPermissionTask.DENY).execute(installContext);

        // Removing "/a" must delete only that entry and leave the DENY entry for "/b", which is
        // stored as 0.
        new RemoveURIPermissionTask("t", "d", "authors", "/a", RemoveURIPermissionTask.GET).execute(installContext);
        assertEquals("[/b=0]", aclPaths("authors").toString());
    }

    @Test
    public void permissionTaskFailsForAMissingRole() {
        // An unknown role must fail the task with TaskExecutionException.
        assertThrows(TaskExecutionException.class,
                () -> new UpdateURIPermissionTask("t", "d", "nobody", "/a", UpdateURIPermissionTask.GET).execute(installContext));
    }

    @Test
    public void setBooleanPropertyCreatesABooleanAndLeavesAnEqualValue() throws Exception {
        HierarchyManager hm = installContext.getConfigHierarchyManager();
        Content node = ContentUtil.createPath(hm, "/modules/flagged", ItemType.CONTENT, true);
        new SetBooleanPropertyTask("config", "/modules/flagged", "active", true).execute(installContext);
        // The property type is read from the JCR node, since getBoolean alone would also pass for
        // a string "true", which JCR converts.
        assertEquals(PropertyType.BOOLEAN, node.getJCRNode().getProperty("active").getType());
        assertTrue(node.getNodeData("active").getBoolean());

        hm.save();
        // After the save, a second run with the same value must write nothing, so the session has
        // no pending changes.
        new SetBooleanPropertyTask("config", "/modules/flagged", "active", true).execute(installContext);
        assertFalse(hm.getWorkspace().getSession().hasPendingChanges());
    }

    @Test
    public void groovyInstallWritesScriptsAndEnablesOnlyNewNodes() throws Exception {
        HierarchyManager hm = installContext.getHierarchyManager("scripts");
        // The pattern is matched against class path names, which start with "/". Each matching
        // file becomes a node named without ".groovy" that holds the file's text, and a subfolder
        // such as util becomes a FOLDER node.
        new GroovyInstallTask("/dxsync-groovy/.*\\.groovy", true).execute(installContext);
        Content hello = hm.getContent("/dxsync-groovy/Hello");
        assertEquals("println \"hello\"\n", NodeDataUtil.getString(hello, "text"));
        assertTrue(hello.getNodeData("script").getBoolean());
        assertTrue(hello.getNodeData("enabled").getBoolean());
        assertEquals(ItemType.FOLDER, hm.getContent("/dxsync-groovy/util").getItemType());
        assertEquals("class Tool {}\n", NodeDataUtil.getString(hm.getContent("/dxsync-groovy/util/Tool"), "text"));

        // Disabling the script and saving lets the second run, with the flag false, show that an
        // existing node's enabled value is kept; script then reads false as well.
        hello.setNodeData("enabled", false);
        hm.save();
        new GroovyInstallTask("/dxsync-groovy/.*\\.groovy", false).execute(installContext);
        assertFalse(hello.getNodeData("enabled").getBoolean());
        assertFalse(hello.getNodeData("script").getBoolean());
    }

    @Test
    public void removeRoleFromUserWarnsForAMissingUser() throws Exception {
        // SecuritySupport holds one user manager for the whole JVM, so this user stays for later
        // tests, and createUser replaces any earlier "alice".
        User user = SecuritySupport.Factory.getInstance().getUserManager().createUser("alice", "secret");
        user.addRole("editor");
        new RemoveRoleFromUserTask("t", "alice", "editor").execute(installContext);
        assertFalse(user.hasRole("editor"));

        // A missing user must give a warning, not an exception. The count is 1 because this test's
        // InstallContext is new and the run for alice added none.
        new RemoveRoleFromUserTask("t", "nobody", "editor").execute(installContext);
        assertEquals(1, installContext.getWarnings().size());
    }

    @Test
    public void registerServletTwiceLeavesTheSecondDefinition() throws Exception {
        HierarchyManager hm = installContext.getConfigHierarchyManager();
        // Saving after each run makes the second task meet the first definition as saved content
        // rather than as pending changes.
        new DxRegisterServletTask(new ServletDefinition("sync", "a.First", "/first/*")).execute(installContext);
        hm.save();
        new DxRegisterServletTask(new ServletDefinition("sync", "a.Second", "/second/*")).execute(installContext);
        hm.save();

        // One child under servlets, holding the second class and pattern, means the second run
        // replaced the first definition instead of adding a sibling or keeping its values.
        Content servlets = hm.getContent("/server/filters/servlets");
        assertEquals(1, servlets.getChildren().size());
        assertEquals("a.Second", NodeDataUtil.getString(hm.getContent("/server/filters/servlets/sync"), "servletClass"));
        assertEquals("/second/*", NodeDataUtil.getString(hm.getContent("/server/filters/servlets/sync/mappings/0"), "pattern"));
    }
}
