// Stand-in for the CMS interface of this name: a module class that the CMS starts and stops.
package info.magnolia.module;

public interface ModuleLifecycle {
    void start(ModuleLifecycleContext moduleLifecycleContext);

    void stop(ModuleLifecycleContext moduleLifecycleContext);
}
