// Stand-in for the CMS class of this name: what the CMS hands to a module's start and stop.
package info.magnolia.module;

public class ModuleLifecycleContext {
}
