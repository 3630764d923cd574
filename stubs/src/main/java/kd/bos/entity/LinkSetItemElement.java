package kd.bos.entity;

/**
 * Stand-in for the Cosmic platform's link-entry description: the entity whose rows link up, and its link table.
 */
public class LinkSetItemElement {

    private final String parentEntityKey;
    private final String tableName;

    public LinkSetItemElement(String parentEntityKey, String tableName) {
        this.parentEntityKey = parentEntityKey;
        this.tableName = tableName;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getTableName() {
        return tableName;
    }
}
