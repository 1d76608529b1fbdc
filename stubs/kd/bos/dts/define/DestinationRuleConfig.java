package kd.bos.dts.define;

import kd.bos.orm.datasync.DestinationTransRule;

/** Stand-in of the host platform's config of one destination rule of one entity. */
public class DestinationRuleConfig {

  private final String entityNumber;
  private final DestinationTransRule rule;

  private DestinationRuleConfig(String entityNumber, DestinationTransRule rule) {
    this.entityNumber = entityNumber;
    this.rule = rule;
  }

  public static DestinationRuleConfig get(String entityNumber, DestinationTransRule rule) {
    return new DestinationRuleConfig(entityNumber, rule);
  }

  public String getEntityNumber() {
    return entityNumber;
  }

  public DestinationTransRule getRule() {
    return rule;
  }

  @Override
  public String toString() {
    return entityNumber + "->" + rule.getType() + "(" + rule.getRegion() + ")";
  }
}
