/*
 * A plain bean with one field per column property; a config change message carries a list of these
 * under Constant.Keys.fields.
 */
package kd.bos.orm.datasync;

/** A column of a config change message: its name, database type and index. */
public class ColumnInfo {

  private String filedName;
  /**
   * A java.sql.Types code, such as VARCHAR in the cache test's column.
   */
  private int dbtype;
  private int columnIndex;

  public String getFiledName() {
    return filedName;
  }

  public void setFiledName(String filedName) {
    this.filedName = filedName;
  }

  public int getDbtype() {
    return dbtype;
  }

  public void setDbtype(int dbtype) {
    this.dbtype = dbtype;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public void setColumnIndex(int columnIndex) {
    this.columnIndex = columnIndex;
  }
}
