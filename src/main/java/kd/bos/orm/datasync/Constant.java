/*
 * Shared constants for data replication: the message queue region, the sync and config-init queue
 * names, the config entity number, the message map keys and the system property names. The two
 * queue names are computed once, when the class is initialized, through DtsQueueNameUtils, so
 * later changes to its property do not change them.
 */
package kd.bos.orm.datasync;

/**
 * BOS DTS 组件常量 <br>
 */
public class Constant {

  public static final String mqRegion = "dts";
  public static final String mqSyncQueueName = DtsQueueNameUtils.getQueueName("sync_data_queue");

  public static final String dataSyscConfigEntity = "data_sync_config";
  public static final String mqSyncConfigQueueName =
      DtsQueueNameUtils.getQueueName("init_config_queue");

  /**
   * Keys of the message map; DataSyncAgentImpl fills destination, optype and datasyncvalue for
   * each sync message.
   */
  public static class Keys {
    public static final String destination = "destination";
    public static final String optype = "optype";
    public static final String tablename = "tablename";
    public static final String fields = "fields";
    public static final String pkfield = "pkfield";
    public static final String ids = "ids";
    public static final String data = "data";
    public static final String entityNumber = "entityNumber";

    public static final String datasyncvalue = "datasyncvalue";
  }

  /** 查询接口开关 */
  public static final String DTS_QUERY_ENABLE = "dts.query.enable";

  /** -D dts.sync.enable 指定是否启用数据复制 */
  public static final String DTS_SYNC_ENABLE = "dts.sync.enable";

  /** -D dts.sync.allAccount.enable.fordev 指定是否将所有账号视为dtsEnable，用于开发调试 */
  public static final String DTS_SYNC_ALLACCOUNT = "dts.sync.allAccount.enable.fordev";

  public static final String EMPTY_STRING = "";
}
