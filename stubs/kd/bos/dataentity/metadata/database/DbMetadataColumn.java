package kd.bos.dataentity.metadata.database;

/** Stand-in of the host platform's description of a table column. */
public class DbMetadataColumn {

  private final String name;
  private final int dbType;
  private final int columnIndex;

  public DbMetadataColumn(String name, int dbType, int columnIndex) {
    this.name = name;
    this.dbType = dbType;
    this.columnIndex = columnIndex;
  }

  public String getName() {
    return name;
  }

  public int getDbType() {
    return dbType;
  }

  public int getColumnIndex() {
    return columnIndex;
  }
}
