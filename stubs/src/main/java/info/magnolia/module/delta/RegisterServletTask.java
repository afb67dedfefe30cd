// Stand-in for the CMS class of this name: writes a servlet into the config workspace's filter chain.
package info.magnolia.module.delta;

import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.util.ContentUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.model.ServletDefinition;

import javax.jcr.RepositoryException;

public class RegisterServletTask extends AbstractTask {
    private final ServletDefinition servletDefinition;

    public RegisterServletTask(ServletDefinition servletDefinition) {
        super("Servlet " + servletDefinition.getName(), "Registers the servlet " + servletDefinition.getName());
        this.servletDefinition = servletDefinition;
    }

    public ServletDefinition getServletDefinition() {
        return servletDefinition;
    }

    /**
     * Writes /server/filters/servlets/&lt;name&gt; with its class and one mapping node a pattern.
     */
    public void execute(InstallContext installContext) throws TaskExecutionException {
        try {
            Content servlets = ContentUtil.createPath(installContext.getConfigHierarchyManager(), "/server/filters/servlets", ItemType.CONTENT, false);
            Content servlet = servlets.createContent(servletDefinition.getName(), ItemType.CONTENTNODE);
            servlet.setNodeData("servletClass", servletDefinition.getClassName());
            Content mappings = servlet.createContent("mappings", ItemType.CONTENTNODE);
            for (String pattern : servletDefinition.getMappings()) {
                // In this stub the mapping nodes are named 0, 1, 2 by count, unlike the CMS class,
                // which names each one after its pattern.
                mappings.createContent(String.valueOf(mappings.getChildren().size()), ItemType.CONTENTNODE).setNodeData("pattern", pattern);
            }
        } catch (RepositoryException e) {
            throw new TaskExecutionException("Could not register servlet " + servletDefinition.getName(), e);
        }
    }
}
