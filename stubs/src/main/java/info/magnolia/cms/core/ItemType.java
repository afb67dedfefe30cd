// Stand-in for the CMS class of this name: a JCR node type, equal by system name.
package info.magnolia.cms.core;

public class ItemType {
    public static final ItemType CONTENT = new ItemType("mgnl:content");
    public static final ItemType CONTENTNODE = new ItemType("mgnl:contentNode");
    public static final ItemType FOLDER = new ItemType("mgnl:folder");

    private final String systemName;

    public ItemType(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemName() {
        return systemName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemType && systemName.equals(((ItemType) o).systemName);
    }

    @Override
    public int hashCode() {
        return systemName.hashCode();
    }

    @Override
    public String toString() {
        return systemName;
    }
}
