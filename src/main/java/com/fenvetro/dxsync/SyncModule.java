/*
 * Keeps a target, either files under the web app or nodes in a repository workspace, in step with
 * a source folder through a synchronizer chosen by resource type. initSynchronization lists the
 * files in scope by relative path, writes each one, deletes the resources that no file maps to,
 * and schedules a FolderWatcher on the static timer. That watcher holds a size/time snapshot of
 * those files. Every poll compares a fresh listing with the snapshot, acts on the difference and
 * keeps the new listing as the next snapshot. stop cancels the timer, and every watcher with it; a
 * later initSynchronization builds a new timer.
 */
package com.fenvetro.dxsync;

import com.fenvetro.dxsync.api.Scope;
import com.fenvetro.dxsync.api.SyncConfig;
import com.fenvetro.dxsync.synchronizers.JcrDmsSynchronizer;
import com.fenvetro.dxsync.synchronizers.JcrDmsZipSynchronizer;
import com.fenvetro.dxsync.synchronizers.JcrResourcesSynchronizer;
import com.fenvetro.dxsync.synchronizers.JcrScriptsSynchronizer;
import com.fenvetro.dxsync.synchronizers.JcrTemplatesSynchronizer;
import com.fenvetro.dxsync.synchronizers.MgnlFileSynchronizer;
import com.fenvetro.dxsync.synchronizers.ResourcesSynchronizer;

import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The module class. Each synchronization first brings its target in line with the folder, then
 * one daemon timer polls every folder each second until the module stops.
 */
public class SyncModule implements ModuleLifecycle {
    private static final Logger log = LoggerFactory.getLogger(SyncModule.class);
    /**
     * Milliseconds, as Timer.schedule takes them: the first poll runs one second after scheduling,
     * then one runs each second.
     */
    private static final long POLL_INTERVAL = 1000;

    /**
     * Shared by every synchronization and read or written only under the SyncModule.class lock; it
     * is null before the first synchronization and after stop.
     */
    private static Timer timer;

    public void start(ModuleLifecycleContext moduleLifecycleContext) {
        // Synchronizations start when a module calls Synchronizer.initSynchronization.
    }

    /**
     * Cancelling drops every scheduled watcher at once. The field is cleared because a cancelled
     * Timer rejects new tasks with IllegalStateException, so the next initSynchronization must
     * build a fresh one.
     */
    public void stop(ModuleLifecycleContext moduleLifecycleContext) {
        synchronized (SyncModule.class) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Writes every file in scope, deletes every resource that no file maps to, and then follows
     * the folder. A failure on one file is logged and the others go on.
     */
    public static void initSynchronization(SyncConfig config) {
        // An unknown resource type throws here, before any file is touched or any watcher
        // scheduled.
        final ResourcesSynchronizer synchronizer = createSynchronizer(config);
        Map<String, File> files = listFiles(config);
        // Resource names to keep. A name is added even when its write failed, so an existing
        // resource is not deleted just because its file could not be written this time.
        Set<String> mapped = new HashSet<String>();
        for (Map.Entry<String, File> file : files.entrySet()) {
            String resource = update(synchronizer, file.getKey(), file.getValue());
            if (resource != null) {
                mapped.add(resource);
            }
        }
        // If listing the current resources fails, the whole delete pass is skipped. Inside it each
        // delete is its own attempt, so one failure does not stop the rest. With an empty or
        // missing folder, mapped is empty and every listed resource is deleted.
        attempt("list the resources of " + config.getToPath(), () -> {
            for (String resource : synchronizer.getCurrentResources()) {
                if (!mapped.contains(resource)) {
                    attempt("delete " + resource, () -> synchronizer.deleteResource(resource));
                }
            }
        });

        // The class lock keeps two concurrent calls, or a call racing stop, from creating two
        // timers or scheduling on a cancelled one.
        synchronized (SyncModule.class) {
            if (timer == null) {
                // A daemon thread, so a pending poll does not keep the JVM alive.
                timer = new Timer("dxsync", true);
            }
            // The snapshot is taken now, after the writes, from the files listed at the start. A
            // file added since then is missing from it and so appears as new on the first poll.
            // Each call adds another watcher, even for a folder already followed.
            timer.schedule(new FolderWatcher(synchronizer, describe(files)), POLL_INTERVAL, POLL_INTERVAL);
        }
    }

    /**
     * Both Groovy types share one synchronizer class and all four JS/CSS types another; each gets
     * the whole config. The system context is passed to the repository-backed synchronizers, and
     * the MGNL_FILE one does not take it.
     */
    private static ResourcesSynchronizer createSynchronizer(SyncConfig config) {
        SystemContext context = MgnlContext.getSystemContext();
        switch (config.getResourceType()) {
            case MGNL_FILE:
                return new MgnlFileSynchronizer(config);
            case GROOVY_CLASS:
            case GROOVY_SCRIPT:
                return new JcrScriptsSynchronizer(config, context);
            case TEMPLATE:
                return new JcrTemplatesSynchronizer(config, context);
            case RESOURCE_JS:
            case RESOURCE_PROCESSED_JS:
            case RESOURCE_CSS:
            case RESOURCE_PROCESSED_CSS:
                return new JcrResourcesSynchronizer(config, context);
            case DMS_FILE:
                return new JcrDmsSynchronizer(config, context);
            case DMS_ZIP:
                return new JcrDmsZipSynchronizer(config, context);
            default:
                throw new IllegalArgumentException("Invalid resource type");
        }
    }

    /**
     * Files in scope by their path relative to fromPath, with the system's separator.
     */
    private static Map<String, File> listFiles(SyncConfig config) {
        Map<String, File> files = new TreeMap<String, File>();
        collectFiles(config.getScope(), new File(config.getFromPath()), "", files);
        return files;
    }

    /**
     * The scope applies only at the top folder, because each recursion passes
     * FOLDER_AND_SUBFOLDERS, so below it every file and folder counts. With SUBFOLDERS_ONLY and
     * the files top.groovy and sub/deep/inner.groovy, only sub/deep/inner.groovy is kept.
     * FOLDER_ONLY never recurses.
     */
    private static void collectFiles(Scope scope, File folder, String prefix, Map<String, File> files) {
        File[] children = folder.listFiles();
        // listFiles gives null for a missing path, a plain file or an I/O error; that case is
        // treated as an empty folder.
        for (File child : children == null ? new File[0] : children) {
            if (child.isFile() && scope.isIncludeFolder()) {
                files.put(prefix + child.getName(), child);
            }
            if (child.isDirectory() && scope.isIncludeSubfolders()) {
                collectFiles(Scope.FOLDER_AND_SUBFOLDERS, child, prefix + child.getName() + File.separator, files);
            }
        }
    }

    /**
     * Each file's size and last-modified time, by name; a renamed file keeps both.
     */
    private static Map<String, String> describe(Map<String, File> files) {
        // Each value is "length/lastModified", for example "3/1234" for a three-byte file. The
        // watcher compares these strings, so an edit that leaves both size and time unchanged goes
        // unseen.
        Map<String, String> states = new TreeMap<String, String>();
        for (Map.Entry<String, File> file : files.entrySet()) {
            states.put(file.getKey(), file.getValue().length() + "/" + file.getValue().lastModified());
        }
        return states;
    }

    /**
     * Writes the file under the name it maps to, and gives that name; null for a file that maps to
     * none.
     */
    private static String update(ResourcesSynchronizer synchronizer, String fileName, File file) {
        // The relative name, such as a/Job.groovy, goes to the synchronizer, which returns null
        // for a file it does not handle.
        String resource = synchronizer.mapFileToResource(fileName);
        if (resource != null) {
            // A failed write is logged, and the name is still returned.
            attempt("update " + resource, () -> synchronizer.updateOrCreateResource(file, resource));
        }
        return resource;
    }

    /**
     * Catches Exception only, so an Error still propagates. The message reads, for example, "Can't
     * update <resource>".
     */
    private static void attempt(String what, Action action) {
        try {
            action.run();
        } catch (Exception e) {
            log.error("Can't " + what, e);
        }
    }

    /**
     * Unlike Runnable, it lets the lambdas passed to attempt throw checked exceptions.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Compares the folder with the previous poll: new and changed files are written, a file gone
     * while a new one with its size and time appears is renamed, any other file gone is deleted.
     */
    private static class FolderWatcher extends TimerTask {
        private final ResourcesSynchronizer synchronizer;
        /**
         * The snapshot from the previous poll. It is read and replaced only by run, on the timer's
         * single thread.
         */
        private Map<String, String> known;

        FolderWatcher(ResourcesSynchronizer synchronizer, Map<String, String> known) {
            this.synchronizer = synchronizer;
            this.known = known;
        }

        @Override
        public void run() {
            // The config the synchronizer was built with gives the same folder and scope as the
            // first listing.
            Map<String, File> files = listFiles(synchronizer.getConfig());
            Map<String, String> current = describe(files);
            Map<String, String> gone = new TreeMap<String, String>(known);
            // Names in the last snapshot but not in this one: files deleted or renamed.
            gone.keySet().removeAll(current.keySet());
            Map<String, String> changed = new TreeMap<String, String>(current);
            // Removing the name/state pairs already known leaves the new files and the files whose
            // size or time changed.
            changed.entrySet().removeAll(known.entrySet());

            for (Map.Entry<String, String> old : gone.entrySet()) {
                String oldResource = synchronizer.mapFileToResource(old.getKey());
                String newName = null;
                for (Map.Entry<String, String> candidate : changed.entrySet()) {
                    // A rename target must be a name that is new since the last poll and has
                    // exactly the old size/time string; the first such name in sorted order wins.
                    // For example, three.groovy gone with "3/T" pairs with a new four.groovy that
                    // has "3/T".
                    if (!known.containsKey(candidate.getKey()) && candidate.getValue().equals(old.getValue())) {
                        newName = candidate.getKey();
                        break;
                    }
                }
                String newResource = newName == null ? null : synchronizer.mapFileToResource(newName);
                // Both names must map to resources. Taking the new name out of changed stops it
                // from being written again below.
                if (oldResource != null && newResource != null) {
                    changed.remove(newName);
                    attempt("rename " + oldResource, () -> synchronizer.renameResource(oldResource, newResource));
                } else if (oldResource != null) {
                    attempt("delete " + oldResource, () -> synchronizer.deleteResource(oldResource));
                }
            }
            // files.get never gives null here, since changed is keyed from current, which was
            // built from files.
            for (String name : changed.keySet()) {
                update(synchronizer, name, files.get(name));
            }
            // The snapshot advances even when an action failed, so a failed write is retried only
            // after the file changes again.
            known = current;
        }
    }
}
