/*
 * Holds one loaded config row, keeping its destination as a DestinationTransRule and its status as
 * the enum rather than as raw text.
 */
package kd.bos.orm.datasync;

/** One enabled row of T_DTS_DATASYNCCONFIG: an entity's fields and destination rule. */
public class DataSyncConfigItem {

  private long id;
  private String entityNumber;
  /**
   * The row's comma-separated field list, for example billno,amount; it is null when the row
   * stores none, as the example's BUSINESSDB row does.
   */
  private String entityfields;
  private DestinationTransRule destinationRule;
  private ConfigureItemStatus status;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getEntityNumber() {
    return entityNumber;
  }

  public void setEntityNumber(String entityNumber) {
    this.entityNumber = entityNumber;
  }

  public String getEntityfields() {
    return entityfields;
  }

  public void setEntityfields(String entityfields) {
    this.entityfields = entityfields;
  }

  public DestinationTransRule getDestinationRule() {
    return destinationRule;
  }

  public void setDestinationRule(DestinationTransRule destinationRule) {
    this.destinationRule = destinationRule;
  }

  public ConfigureItemStatus getStatus() {
    return status;
  }

  /** Takes the FSTATUS text, one of the ConfigureItemStatus names. */
  public void setStatus(String status) {
    // valueOf is case-sensitive; it throws IllegalArgumentException for any other text and
    // NullPointerException for null.
    this.status = ConfigureItemStatus.valueOf(status);
  }
}
