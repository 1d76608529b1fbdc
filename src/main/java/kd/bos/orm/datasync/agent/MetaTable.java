/*
 * An immutable node that links to its parent, so following getParent from any table reaches the
 * main table, whose parent is null.
 */
package kd.bos.orm.datasync.agent;

/** One table of an entity's table tree; the main table has no parent. */
public class MetaTable {

    private final String tableName;
    private final String primaryKey;
    private final String relationField;
    private final String parentField;
    private final MetaTable parent;

    /**
     * Builds a main table, leaving the relation field, parent field and parent all null.
     */
    public MetaTable(String tableName, String primaryKey) {
        this(tableName, primaryKey, null, null, null);
    }

    /**
     * The values are stored as given; nothing here checks them against the parent's columns.
     */
    public MetaTable(String tableName, String primaryKey, String relationField, String parentField,
            MetaTable parent) {
        this.tableName = tableName;
        this.primaryKey = primaryKey;
        this.relationField = relationField;
        this.parentField = parentField;
        this.parent = parent;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getRelationField() {
        return relationField;
    }

    public String getParentField() {
        return parentField;
    }

    public MetaTable getParent() {
        return parent;
    }
}
