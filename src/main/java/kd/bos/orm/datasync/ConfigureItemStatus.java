/*
 * The constant names must match the stored FSTATUS text exactly, because setStatus converts that
 * text with valueOf.
 */
package kd.bos.orm.datasync;

/** The FSTATUS values of a sync config row. */
public enum ConfigureItemStatus {
  prepare,
  working,
  suspend
}
