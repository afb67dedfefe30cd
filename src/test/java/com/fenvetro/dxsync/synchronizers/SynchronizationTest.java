/*
 * Integration tests that run synchronizations from a temporary folder, through
 * Synchronizer.initSynchronization or SynchronizeResourcesTask, and check the results in the
 * system context's sessions or on disk. Each test writes to its own target path. The tests of
 * following change the folder after the first synchronization and wait for the one-second poll to
 * pick the change up. The module is stopped after each test so that no watcher outlives its
 * folder.
 */
package com.fenvetro.dxsync.synchronizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvetro.dxsync.SyncModule;
import com.fenvetro.dxsync.api.ResourceType;
import com.fenvetro.dxsync.api.Scope;
import com.fenvetro.dxsync.api.SyncConfig;
import com.fenvetro.dxsync.api.Synchronizer;
import com.fenvetro.dxsync.update.tasks.SynchronizeResourcesTask;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.context.MgnlContext;
import info.magnolia.module.InstallContext;
import info.magnolia.module.ModuleLifecycleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SynchronizationTest {
    /**
     * A fresh folder for each test, deleted after it; every sync reads from its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopFollowing() {
        // Without this, watchers from earlier tests keep polling. Once their folder is deleted,
        // they see every file gone and delete the resources they wrote.
        new SyncModule().stop(new ModuleLifecycleContext());
    }

    /**
     * Missing parent folders are created, so a name such as a/Job.groovy gives a nested source.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(file, text, "UTF-8");
        return file;
    }

    private void sync(ResourceType type, Scope scope, String toPath) {
        Synchronizer.initSynchronization(tmp.getRoot().getPath(), scope, type, toPath);
    }

    /**
     * The node as this thread's session sees it after dropping its own changes, or null.
     */
    private static Content node(String workspace, String path) throws Exception {
        HierarchyManager hm = MgnlContext.getSystemContext().getHierarchyManager(workspace);
        hm.refresh(false);
        // Returning null lets the tests assert that a node is absent.
        return hm.isExist(path) ? hm.getContent(path) : null;
    }

    /**
     * Checks every 100 ms for up to 10 seconds, about ten polls of the watcher, and fails the test
     * when time runs out.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("not picked up in time", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void scriptsGetTextAndScriptFlag() throws Exception {
        write("a/Job.groovy", "println 1");
        // The same file goes to two targets with different types so their script flags can be
        // compared.
        sync(ResourceType.GROOVY_SCRIPT, Scope.FOLDER_AND_SUBFOLDERS, "/scriptsTest");
        sync(ResourceType.GROOVY_CLASS, Scope.FOLDER_AND_SUBFOLDERS, "/classesTest");

        // The node name drops the .groovy extension, and the subfolder a becomes a folder node.
        Content script = node("scripts", "/scriptsTest/a/Job");
        assertEquals("println 1", NodeDataUtil.getString(script, "text"));
        assertTrue(script.getNodeData("script").getBoolean());
        assertTrue(script.getNodeData("enabled").getBoolean());
        assertEquals(ItemType.FOLDER, node("scripts", "/scriptsTest/a").getItemType());
        assertFalse(node("scripts", "/classesTest/a/Job").getNodeData("script").getBoolean());
    }

    @Test
    public void templatesThroughInstallTask() throws Exception {
        write("page.ftl", "<html/>");
        // Runs the synchronization the way a depending module's install does, with a bare
        // InstallContext.
        new SynchronizeResourcesTask(new SyncConfig(tmp.getRoot().getPath(), Scope.FOLDER_ONLY, ResourceType.TEMPLATE, "/templatesTest"))
                .execute(new InstallContext());

        Content template = node("templates", "/templatesTest/page");
        assertEquals("<html/>", NodeDataUtil.getString(template, "text"));
        assertTrue(template.getNodeData("enabled").getBoolean());
        assertFalse(template.getNodeData("autoImport").getBoolean());
    }

    @Test
    public void resourceWithChildrenBecomesFolderOnDelete() throws Exception {
        // a.css and a/b.css map to the same node /resourcesTest/a, which then holds both text and
        // a child.
        File parentFile = write("a.css", "a {}");
        write("a/b.css", "b {}");
        sync(ResourceType.RESOURCE_PROCESSED_CSS, Scope.FOLDER_AND_SUBFOLDERS, "/resourcesTest");
        Content resource = node("resources", "/resourcesTest/a");
        assertEquals("a {}", NodeDataUtil.getString(resource, "text"));
        assertEquals("processedCss", NodeDataUtil.getString(resource, "mgnl:template"));
        assertEquals("css", NodeDataUtil.getString(resource, "extension"));

        parentFile.delete();
        // After a.css is gone, the node stays as a folder for its child rather than being deleted.
        sync(ResourceType.RESOURCE_PROCESSED_CSS, Scope.FOLDER_AND_SUBFOLDERS, "/resourcesTest");
        assertEquals(ItemType.FOLDER, node("resources", "/resourcesTest/a").getItemType());
        assertEquals("b {}", NodeDataUtil.getString(node("resources", "/resourcesTest/a/b"), "text"));

        write("a.css", "a2 {}");
        // Once the file is back, the node is content again, with the new text.
        sync(ResourceType.RESOURCE_PROCESSED_CSS, Scope.FOLDER_AND_SUBFOLDERS, "/resourcesTest");
        assertEquals(ItemType.CONTENT, node("resources", "/resourcesTest/a").getItemType());
        assertEquals("a2 {}", NodeDataUtil.getString(node("resources", "/resourcesTest/a"), "text"));
    }

    @Test
    public void dmsDocumentIsWrittenOnlyWhenChanged() throws Exception {
        write("docs/pic.png", "png bytes");
        sync(ResourceType.DMS_FILE, Scope.FOLDER_AND_SUBFOLDERS, "/dmsTest");
        Content document = node("dms", "/dmsTest/docs/pic");
        assertEquals(ItemType.CONTENTNODE, document.getItemType());
        assertEquals("png bytes", NodeDataUtil.getString(document, "document"));
        assertEquals("image/png", NodeDataUtil.getString(document, "contentType"));

        // The marker shows whether the node was rewritten: an unchanged file keeps it, a changed
        // one drops it, and a missing property reads as an empty string.
        document.setNodeData("marker", "kept");
        MgnlContext.getSystemContext().getHierarchyManager("dms").save();
        sync(ResourceType.DMS_FILE, Scope.FOLDER_AND_SUBFOLDERS, "/dmsTest");
        assertEquals("kept", NodeDataUtil.getString(node("dms", "/dmsTest/docs/pic"), "marker"));

        write("docs/pic.png", "new png bytes");
        sync(ResourceType.DMS_FILE, Scope.FOLDER_AND_SUBFOLDERS, "/dmsTest");
        document = node("dms", "/dmsTest/docs/pic");
        assertEquals("new png bytes", NodeDataUtil.getString(document, "document"));
        assertEquals("", NodeDataUtil.getString(document, "marker"));
    }

    @Test
    public void zipEntriesGoBelowTheResource() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "pack.zip")));
        // Each entry holds its own name as bytes, so b.png's document reads img/b.png. The
        // .DS_Store and __MACOSX entries are expected to leave no nodes, hence one child each for
        // img and pack.
        for (String entry : new String[] {"img/", "img/b.png", "img/.DS_Store", "__MACOSX/img/._b.png"}) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes("UTF-8"));
        }
        zip.close();
        // A plain file in the same folder must not produce a node.
        write("notes.txt", "not an archive");
        sync(ResourceType.DMS_ZIP, Scope.FOLDER_ONLY, "/zipTest");

        assertEquals("img/b.png", NodeDataUtil.getString(node("dms", "/zipTest/pack/img/b"), "document"));
        assertEquals(1, node("dms", "/zipTest/pack/img").getChildren().size());
        assertEquals(1, node("dms", "/zipTest/pack").getChildren().size());
        assertNull(node("dms", "/zipTest/notes"));
        // Scans this process's open file descriptors under /proc, so it needs Linux. It checks
        // that no temporary file whose path contains dms_zipsync is still open.
        for (String fd : new File("/proc/self/fd").list()) {
            Path link = Path.of("/proc/self/fd", fd);
            assertFalse(Files.exists(link, LinkOption.NOFOLLOW_LINKS) && Files.readSymbolicLink(link).toString().contains("dms_zipsync"));
        }
        // DMS_ZIP rejects SUBFOLDERS_ONLY with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> sync(ResourceType.DMS_ZIP, Scope.SUBFOLDERS_ONLY, "/zipTest"));
    }

    @Test
    public void webAppFilesAreCopiedDeletedAndRenamed() throws Exception {
        File appRoot = tmp.newFolder("webapp");
        // Points the web app root at a temporary folder, so the MGNL_FILE target docroot lands
        // there.
        System.setProperty("magnolia.app.rootdir", appRoot.getPath());
        File source = tmp.newFolder("source");
        FileUtils.writeStringToFile(new File(source, "css/site.css"), "body {}", "UTF-8");
        FileUtils.writeStringToFile(new File(source, "old.txt"), "text", "UTF-8");
        Synchronizer.initSynchronization(source.getPath(), Scope.FOLDER_AND_SUBFOLDERS, ResourceType.MGNL_FILE, "docroot");
        File target = new File(appRoot, "docroot");
        assertEquals("body {}", FileUtils.readFileToString(new File(target, "css/site.css"), "UTF-8"));

        new File(source, "css/site.css").delete();
        // renameTo keeps the size and modification time, which lets the watcher see a rename
        // rather than a delete and an add.
        new File(source, "old.txt").renameTo(new File(source, "new.txt"));
        // The deleted file goes through the watcher's delete path and the renamed one through its
        // rename path.
        waitFor(() -> new File(target, "new.txt").exists() && !new File(target, "css/site.css").exists());
        assertFalse(new File(target, "old.txt").exists());
    }

    @Test
    public void scopesChooseTheLevels() throws Exception {
        // One file at the top and one two levels down let each scope show which levels it takes.
        write("top.groovy", "top");
        write("sub/deep/inner.groovy", "inner");
        sync(ResourceType.GROOVY_CLASS, Scope.FOLDER_ONLY, "/folderOnly");
        assertNotNull(node("scripts", "/folderOnly/top"));
        assertNull(node("scripts", "/folderOnly/sub"));

        HierarchyManager hm = MgnlContext.getSystemContext().getHierarchyManager("scripts");
        // A node created by hand under the target, with no file behind it, which the test expects
        // the sync to leave in place.
        ContentUtil.createPath(hm, "/subfoldersOnly/manual", ItemType.CONTENT, true);
        sync(ResourceType.GROOVY_CLASS, Scope.SUBFOLDERS_ONLY, "/subfoldersOnly");
        assertNotNull(node("scripts", "/subfoldersOnly/sub/deep/inner"));
        assertNull(node("scripts", "/subfoldersOnly/top"));
        assertNotNull("a resource out of scope stays", node("scripts", "/subfoldersOnly/manual"));
    }

    @Test
    public void changeDeleteAndRenameArePickedUp() throws Exception {
        // Sizes of 1, 2 and 3 bytes keep the three size/time strings apart, so the renamed file
        // pairs only with its own old entry.
        File one = write("one.groovy", "1");
        File two = write("two.groovy", "22");
        File three = write("three.groovy", "333");
        sync(ResourceType.GROOVY_SCRIPT, Scope.FOLDER_ONLY, "/followTest");
        // The marker later shows that the rename moved this node instead of making a new one.
        node("scripts", "/followTest/three").setNodeData("marker", "moved");
        MgnlContext.getSystemContext().getHierarchyManager("scripts").save();

        // Going from 1 to 4 bytes changes the size, so the edit is seen even if the time stays the
        // same.
        FileUtils.writeStringToFile(one, "1111", "UTF-8");
        two.delete();
        three.renameTo(new File(tmp.getRoot(), "four.groovy"));
        // All three effects are awaited together, since they may land in different polls.
        waitFor(() -> node("scripts", "/followTest/four") != null && node("scripts", "/followTest/two") == null
                && "1111".equals(NodeDataUtil.getString(node("scripts", "/followTest/one"), "text")));
        assertNull(node("scripts", "/followTest/three"));
        assertEquals("moved", NodeDataUtil.getString(node("scripts", "/followTest/four"), "marker"));
    }
}
