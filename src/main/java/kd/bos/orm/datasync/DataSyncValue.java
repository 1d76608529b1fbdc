/*
 * An immutable holder that reaches each message body as the same instance, which is what the agent
 * tests assert with assertSame.
 */
package kd.bos.orm.datasync;

/** A data change that the ORM hands to the agent: the entity, the change's gid and row count. */
public class DataSyncValue {

  private final String entityNumber;
  private final String gid;
  /**
   * The row count that goes into each send report, for example 3 in the agent test.
   */
  private final int count;

  public DataSyncValue(String entityNumber, String gid, int count) {
    this.entityNumber = entityNumber;
    this.gid = gid;
    this.count = count;
  }

  public String getEntityNumber() {
    return entityNumber;
  }

  public String getGid() {
    return gid;
  }

  public int getCount() {
    return count;
  }
}
