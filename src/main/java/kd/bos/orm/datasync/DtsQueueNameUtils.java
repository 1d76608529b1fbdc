/*
 * Prefixes queue names with "kd.bos.service.dts." unless the property dts.short.queue.name is
 * "true"; "sync_data_queue" becomes "kd.bos.service.dts.sync_data_queue".
 */
package kd.bos.orm.datasync;

/**
 * Dts队列名称替换
 *
 */
public class DtsQueueNameUtils {

  private static final String QUEUE_PREFIX = "kd.bos.service.dts.";
  private static final String DTS_SHORT_QUEUE_NAME = "dts.short.queue.name";

  private static boolean isShortQueueNameEnabled() {
    return Boolean.parseBoolean(System.getProperty(DTS_SHORT_QUEUE_NAME, "false"));
  }

  public static String getQueueName(String queueName) {
    return isShortQueueNameEnabled() ? queueName : QUEUE_PREFIX + queueName;
  }
}
