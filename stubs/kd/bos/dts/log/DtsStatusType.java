package kd.bos.dts.log;

/** Stand-in of the host platform's kinds of data-sync status report. */
public enum DtsStatusType {
  DATA_SEND,
  CONFIG_CHANGED
}
