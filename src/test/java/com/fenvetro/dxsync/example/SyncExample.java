/*
 * Command-line harness around the module. It reads the descriptor from the class path, builds its
 * version handler and module class by reflection, runs the install tasks and saves each workspace.
 * It then starts the module and runs one SynchronizeResourcesTask built from the arguments. It
 * prints the target once, then again after each line of input until input ends, and stops the
 * module before exiting.
 */
package com.fenvetro.dxsync.example;

import com.fenvetro.dxsync.api.ResourceType;
import com.fenvetro.dxsync.api.Scope;
import com.fenvetro.dxsync.api.SyncConfig;
import com.fenvetro.dxsync.update.tasks.SynchronizeResourcesTask;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.Path;
import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;
import info.magnolia.module.delta.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

/**
 * Does the CMS's part and no more: installs and starts the module as its descriptor names it, runs
 * one synchronization as a depending module's install does, and on each line read from standard
 * input prints what the repository browser would show (for MGNL_FILE, the files under the app
 * root folder). Arguments: fromPath SCOPE RESOURCE_TYPE toPath.
 */
public class SyncExample {
    public static void main(String[] args) throws Exception {
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(SyncExample.class.getResourceAsStream("/META-INF/magnolia/dxsync.xml"));
        InstallContext installContext = new InstallContext();
        // The cast requires the descriptor's version handler to be a DefaultModuleVersionHandler.
        DefaultModuleVersionHandler versionHandler = (DefaultModuleVersionHandler) create(descriptor, "versionHandler");
        for (Task task : versionHandler.getInstallTasks(installContext)) {
            task.execute(installContext);
        }
        // Saving each accessible workspace persists the install tasks' changes before the module
        // starts.
        String[] workspaces = installContext.getConfigHierarchyManager().getWorkspace().getAccessibleWorkspaceNames();
        for (String workspace : workspaces) {
            installContext.getHierarchyManager(workspace).save();
        }
        ModuleLifecycle module = (ModuleLifecycle) create(descriptor, "class");
        module.start(new ModuleLifecycleContext());

        // Four arguments, in order. An unknown scope or type name makes valueOf throw
        // IllegalArgumentException.
        SyncConfig config = new SyncConfig(args[0], Scope.valueOf(args[1]), ResourceType.valueOf(args[2]), args[3]);
        new SynchronizeResourcesTask(config).execute(installContext);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The do-while prints the state once before any input; end of input, such as Ctrl-D, ends
        // the loop.
        do {
            show(config, installContext);
        } while (in.readLine() != null);
        // stop cancels the shared timer, and System.exit then ends the JVM.
        module.stop(new ModuleLifecycleContext());
        System.exit(0);
    }

    /**
     * Takes the trimmed text of the first element with that tag, loads that class and calls its
     * no-argument constructor.
     */
    private static Object create(Document descriptor, String element) throws Exception {
        String className = descriptor.getElementsByTagName(element).item(0).getTextContent().trim();
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static void show(SyncConfig config, InstallContext installContext) throws RepositoryException {
        if (config.getResourceType() == ResourceType.MGNL_FILE) {
            // MGNL_FILE targets are files under the app root folder, so they are listed from disk
            // instead of from the repository.
            File root = new File(Path.getAppRootDir(), config.getToPath());
            System.out.println("files under " + root);
            if (root.isDirectory()) {
                for (File file : FileUtils.listFiles(root, null, true)) {
                    System.out.println("  " + root.toPath().relativize(file.toPath()) + " (" + file.length() + " bytes)");
                }
            }
            return;
        }
        for (String workspace : installContext.getConfigHierarchyManager().getWorkspace().getAccessibleWorkspaceNames()) {
            HierarchyManager hm = installContext.getHierarchyManager(workspace);
            // refresh(false) drops this session's pending changes, so the printout shows the saved
            // state.
            hm.refresh(false);
            System.out.println("workspace " + workspace);
            print(hm.getWorkspace().getSession().getRootNode(), "  ");
        }
    }

    private static void print(Node node, String indent) throws RepositoryException {
        for (NodeIterator children = node.getNodes(); children.hasNext(); ) {
            Node child = children.nextNode();
            // jcr:system holds repository internals and is left out.
            if (child.getName().equals("jcr:system")) {
                continue;
            }
            StringBuilder line = new StringBuilder(indent + child.getName() + " [" + child.getPrimaryNodeType().getName() + "]");
            for (PropertyIterator properties = child.getProperties(); properties.hasNext(); ) {
                Property property = properties.nextProperty();
                // getString fails on multi-valued properties, so they are skipped; the primary
                // type is already shown in brackets.
                if (property.isMultiple() || property.getName().equals("jcr:primaryType")) {
                    continue;
                }
                // Binary values show only their length, and newlines are escaped so each node
                // stays on one line.
                line.append(' ').append(property.getName()).append('=').append(property.getType() == PropertyType.BINARY
                        ? property.getLength() + " bytes" : property.getString().replace("\n", "\\n"));
            }
            System.out.println(line);
            // Depth-first, with two more spaces of indent per level.
            print(child, indent + "  ");
        }
    }
}
