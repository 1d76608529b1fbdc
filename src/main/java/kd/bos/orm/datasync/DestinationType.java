/*
 * The names match the FDESTINATIONTYPE text of config rows, and getType reads that text leniently.
 */
package kd.bos.orm.datasync;

/** Where a sync rule sends an entity's data changes. */
public enum DestinationType {
  BUSINESSDB,
  FULLTEXT;

  /**
   * The destination named by the FDESTINATIONTYPE text of a config row, ignoring case; null when
   * the text names none.
   */
  public static DestinationType getType(String type) {
    for (DestinationType value : values()) {
      // A null argument never matches, so it falls through to the null result; trimming lets "
      // fulltext " match FULLTEXT.
      if (type != null && value.name().equalsIgnoreCase(type.trim())) {
        return value;
      }
    }
    return null;
  }
}
