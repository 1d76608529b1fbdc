package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform's entity metadata: the entity's number, its app id and its
 * tables, the main table with its entries and their sub-entries. The host registers it with
 * DataCacheReader.
 */
public class EntityMetadata {

  private final String number;
  private final String appId;
  private final Table mainTable;

  public EntityMetadata(String number, String appId, Table mainTable) {
    this.number = number;
    this.appId = appId;
    this.mainTable = mainTable;
  }

  public String getNumber() {
    return number;
  }

  public String getAppId() {
    return appId;
  }

  public Table getMainTable() {
    return mainTable;
  }

  /** One table of the entity; its children are the entries under it. */
  public static class Table {

    private final String key;
    private final String tableName;
    private final String primaryKey;
    private final List<Table> children = new ArrayList<>();

    public Table(String key, String tableName, String primaryKey) {
      this.key = key;
      this.tableName = tableName;
      this.primaryKey = primaryKey;
    }

    public Table addChild(Table child) {
      children.add(child);
      return this;
    }

    public String getKey() {
      return key;
    }

    public String getTableName() {
      return tableName;
    }

    public String getPrimaryKey() {
      return primaryKey;
    }

    public List<Table> getChildren() {
      return children;
    }
  }
}
