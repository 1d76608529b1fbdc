/*
 * Messages carry the lower-case name, for example "insert" for INSERT, as the agent tests assert.
 */
package kd.bos.orm.datasync;

/** The operation that a data change carries; getName() is the name put in messages. */
public enum OperationType {
  INSERT("insert"),
  UPDATE("update"),
  DELETE("delete"),
  DDL("ddl");

  private final String name;

  OperationType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
