/*
 * Checks ResourcesUpdater's installOnce, keepUpToDate and remove modes on one bootstrap XML
 * resource whose config node holds greeting "hello". The updater, hm and the helpers all reach the
 * config workspace through one InstallContext. SystemContext keeps one session per thread and
 * workspace, so they all share a session that outlives each test.
 */
package com.fenvetro.dxsync.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.util.NodeDataUtil;
import info.magnolia.module.InstallContext;

import org.junit.Before;
import org.junit.Test;

public class ResourcesUpdaterTest {
    private static final String RESOURCE = "/mgnl-bootstrap/dxsync-test/config.modules.dxsync-test.settings.xml";
    private static final String NODE = "/modules/dxsync-test/settings";

    private final InstallContext installContext = new InstallContext();
    private final ResourcesUpdater updater = new ResourcesUpdater(installContext);
    private final HierarchyManager hm = installContext.getConfigHierarchyManager();

    @Before
    public void removeNode() throws Exception {
        // Drops any unsaved changes an earlier test left in the shared session, then deletes a
        // saved node, so each test starts with the node absent.
        hm.refresh(false);
        if (hm.isExist(NODE)) {
            hm.delete(NODE);
            hm.save();
        }
    }

    private String greeting() throws Exception {
        return NodeDataUtil.getString(hm.getContent(NODE), "greeting");
    }

    private void edit(String property, String value) throws Exception {
        hm.getContent(NODE).setNodeData(property, value);
        hm.save();
    }

    @Test
    public void installOnceKeepsAnEditedNode() throws Exception {
        updater.update(RESOURCE, "installOnce");
        assertEquals("hello", greeting());

        edit("greeting", "edited");
        // A second installOnce run must leave the existing node as edited.
        updater.update(RESOURCE, "installOnce");
        assertEquals("edited", greeting());
    }

    @Test
    public void keepUpToDateReinstallsOnlyWhenTheChecksumDiffers() throws Exception {
        updater.update(RESOURCE, "keepUpToDate");
        edit("greeting", "edited");
        // Nothing in the resource changed, so the edited greeting must survive.
        updater.update(RESOURCE, "keepUpToDate");
        assertEquals("edited", greeting());

        // A stored checksum that no longer matches the resource's must make the node reinstall,
        // bringing "hello" back.
        edit("md5_checksum", "stale");
        updater.update(RESOURCE, "keepUpToDate");
        assertEquals("hello", greeting());
    }

    @Test
    public void removeDeletesTheNodeAndLeavesAnAbsentOneAlone() throws Exception {
        updater.update(RESOURCE, "installOnce");
        updater.update(RESOURCE, "remove");
        assertFalse(hm.isExist(NODE));
        // Removing a node that is already absent must neither throw nor recreate it.
        updater.update(RESOURCE, "remove");
        assertFalse(hm.isExist(NODE));
    }
}
