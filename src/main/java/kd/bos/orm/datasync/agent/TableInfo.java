/*
 * A bean for one table entry of an entity. CollectEntityTableUtil fills every field except
 * configtype, and the cache tests map table names back to their entity through these entries.
 */
package kd.bos.orm.datasync.agent;

/**
 * One table of an entity in the table config: configtype "1" for the tables collected from the
 * entity's metadata, "0" for custom ones; level 1 is the main table.
 */
public class TableInfo {

    private String tableName;
    /**
     * Ties this table's rows to the entity: the main table's own primary key, the parent's primary
     * key for entries, and whatever the stored row says for a custom table, such as fid.
     */
    private String relationField;
    private String configtype;
    /**
     * The metadata key of the table, such as entry or subentry, not its database name.
     */
    private String name;
    private String primaryKey;
    /**
     * The parent's database table name; it is null for the main table.
     */
    private String parenttable;
    /**
     * The parent's primary key; for collected child tables it equals relationField.
     */
    private String parentfield;
    /**
     * 1 for the main table, 2 for an entry and 3 for a sub-entry; the fixtures store 0 for custom
     * tables.
     */
    private int level;
    private String entityNumber;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRelationField() {
        return relationField;
    }

    public void setRelationField(String relationField) {
        this.relationField = relationField;
    }

    public String getConfigtype() {
        return configtype;
    }

    public void setConfigtype(String configtype) {
        this.configtype = configtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getParenttable() {
        return parenttable;
    }

    public void setParenttable(String parenttable) {
        this.parenttable = parenttable;
    }

    public String getParentfield() {
        return parentfield;
    }

    public void setParentfield(String parentfield) {
        this.parentfield = parentfield;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
