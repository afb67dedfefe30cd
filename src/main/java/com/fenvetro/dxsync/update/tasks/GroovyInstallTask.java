/*
 * Finds class-path resources whose names match a regular expression and stores each one's text in
 * a node of the "scripts" workspace, at the resource path without its extension.
 * getResourcesToInstall filters names through acceptResource. execute then finds or creates the
 * target node for each name, and updateTemplateContent fills in the text and the script flag. The
 * workspace is saved after each resource.
 */
package com.fenvetro.dxsync.update.tasks;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ClasspathResourcesUtil;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractTask;
import info.magnolia.module.delta.TaskExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.jcr.RepositoryException;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Installs groovy scripts and classes from the class path to the "scripts" repository.
 */
public class GroovyInstallTask extends AbstractTask {
    private static final String WORKSPACE_NAME = "scripts";

    /**
     * Tested with String.matches, so the expression must match the whole resource path, not just
     * part of it.
     */
    private String matchPattern;

    /**
     * Written to every installed node as its boolean "script" property.
     */
    private boolean scripts;

    public GroovyInstallTask(String matchPattern, boolean scripts) {
        super("Install groovy scripts or classes", "Install or update groovy scripts or classes.");
        this.matchPattern = matchPattern;
        this.scripts = scripts;
    }

    /**
     * Verifies if it is possible to load the resource.
     */
    protected boolean acceptResource(InstallContext ctx, String name) {

        // Any name that matches the pattern is accepted, unless an existing node of a different
        // type holds its path: that is logged and the resource skipped.
        if (!name.matches(matchPattern)) {
            return false;
        }

        // Example: "/a/b/Foo.groovy" maps to node path "/a/b/Foo".
        String nodeName = FilenameUtils.removeExtension(name);

        log.debug(" Loading script:" + nodeName);
        HierarchyManager hm = ctx.getHierarchyManager(WORKSPACE_NAME);
        if (hm.isExist(nodeName)) {
            try {
                Content node = hm.getContent(nodeName);
                if (!node.isNodeType(ItemType.CONTENT.getSystemName())) {
                    log.error("Found node of type {} while expecting {} for path {}", new Object[]{node.getNodeTypeName(), ItemType.CONTENT.getSystemName(), nodeName});
                    return false;
                }
                return true;
            } catch (RepositoryException e) {
                log.debug(e.getMessage(), e);
                // A repository error while inspecting the node is logged only at debug level, and
                // the resource is still accepted.
                return true;
            }
        }
        return true;
    }

    public void execute(final InstallContext installContext) throws TaskExecutionException {
        HierarchyManager hm = installContext.getHierarchyManager(WORKSPACE_NAME);
        String[] resourcesToInstall = getResourcesToInstall(installContext);
        for (String name : resourcesToInstall) {
            String nodeName = FilenameUtils.removeExtension(name);
            try {
                Content template = null;

                // A node is reused only when it exists and has the content type. Otherwise a new
                // content node is created below.
                boolean found = hm.isExist(nodeName);
                if (found) {
                    template = hm.getContent(nodeName);
                    found = template.isNodeType(ItemType.CONTENT.getSystemName());
                }
                if (!found) {
                    Content parent;
                    // Example: "/a/b/Foo" gives idx 4, parent path "/a/b" and child "Foo". "/Foo"
                    // gives idx 0, so the root becomes the parent and the child is "Foo".
                    int idx = nodeName.lastIndexOf('/');
                    if (idx > 0) {
                        String parPath = nodeName.substring(0, idx);
                        if (hm.isExist(parPath)) {
                            parent = hm.getContent(parPath);
                        } else {
                            // Any missing part of the parent path is created with the folder type.
                            parent = ContentUtil.createPath(hm, parPath, ItemType.FOLDER, true);
                        }
                    } else {
                        parent = hm.getRoot();
                    }
                    template = parent.createContent(nodeName.substring(idx + 1), ItemType.CONTENT);
                    // Only a newly created node gets enabled set to true. An existing node keeps
                    // whatever enabled value it has.
                    template.setNodeData("enabled", Boolean.TRUE);
                }

                updateTemplateContent(template, name);

                // Because each resource is saved on its own, resources processed before a failure
                // stay stored when a later one throws.
                hm.save();
            } catch (RepositoryException e) {
                // A repository or I/O failure on any resource aborts the whole task, and the
                // remaining resources are not processed.
                throw new TaskExecutionException("Failed to update templates with " + e.getMessage(), e);
            } catch (IOException e) {
                throw new TaskExecutionException("Failed to update templates with " + e.getMessage(), e);
            }
        }

    }

    /**
     * Gets the list of resources to install.
     */
    protected String[] getResourcesToInstall(final InstallContext installContext) {
        // The filter runs acceptResource on each class-path name the utility offers, so the
        // pattern and node-type checks happen before execute sees the list.
        return ClasspathResourcesUtil.findResources(new ClasspathResourcesUtil.Filter() {
                public boolean accept(String name) {
                    return acceptResource(installContext, name);
                }});
    }

    /**
     * Updates template's content. Reads resource from the class path.
     *
     * @param template node to be updated, not <code>null</code>
     * @param resource resource to read
     * @throws IOException
     * @throws RepositoryException
     */
    protected void updateTemplateContent(Content template, String resource) throws IOException, RepositoryException {
        // The name is resolved through this class's class loader rules, so a name starting with
        // "/" is looked up from the class-path root.
        InputStream is = GroovyInstallTask.class.getResourceAsStream(resource);

        StringWriter sw = new StringWriter();
        CopyUtils.copy(is, sw);
        is.close();

        // The "text" property is created when absent and then overwritten with the full resource
        // content on every run.
        if (!template.hasNodeData("text")) {
            template.createNodeData("text");
        }
        template.getNodeData("text").setValue(sw.getBuffer().toString());

        template.setNodeData("script", scripts);

        sw.close();
    }

}
