/*
 * A mutable bean. The agent puts one of these into each message body under
 * Constant.Keys.destination, so consumers read the type and region from it.
 */
package kd.bos.orm.datasync;

/** One destination rule of an entity: where its changes go and how they are mapped. */
public class DestinationTransRule {

  private DestinationType type;
  /**
   * May list several regions separated by commas; the cache test expects " es1, ,es2 " to come
   * back as es1,es2.
   */
  private String region;
  private String mappingrule;
  private String businessType;

  public DestinationType getType() {
    return type;
  }

  public void setType(DestinationType type) {
    this.type = type;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getMappingrule() {
    return mappingrule;
  }

  public void setMappingrule(String mappingrule) {
    this.mappingrule = mappingrule;
  }

  public String getBusinessType() {
    return businessType;
  }

  public void setBusinessType(String businessType) {
    this.businessType = businessType;
  }
}
