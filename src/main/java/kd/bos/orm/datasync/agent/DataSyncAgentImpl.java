/*
 * Routes one change of an entity's data. Changes to the sync config entity itself go to the
 * config-init agent and are reported as a config change. Any other entity gets one queue message
 * per matching destination rule, each followed by a send-status report.
 */
package kd.bos.orm.datasync.agent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.orm.datasync.Constant;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.send.MessageSender;

public class DataSyncAgentImpl implements DataSyncAgent {

  @Override
  public void send(DBRoute dbRoute, OperationType operationType, DataSyncValue value) {
    // 配置实体变更直接交给配置初始化代理处理
    if (Constant.dataSyscConfigEntity.equals(value.getEntityNumber())) {
      DataSyncInitConfigAgent.get().send(dbRoute, operationType, value);
      DtsStatusReporterFactory.get()
          .confInitReport(operationType.getName(), DtsStatusType.CONFIG_CHANGED);
      return;
    }

    DestinationTransRule[] destinationRule =
        DataSyncConfigCache.get().getEntitySyncDestinationType(value.getEntityNumber());
    // An entity with no destination rules is not replicated: nothing is sent or reported.
    if (destinationRule == null || destinationRule.length == 0) {
      return;
    }

    for (DestinationTransRule rule : destinationRule) {
      // DDL 只走BusinessDB
      if (operationType != OperationType.DDL || rule.getType() == DestinationType.BUSINESSDB) {
        // Each message carries its single rule, the operation name and the change value.
        Map<String, Object> m = new HashMap<>();
        m.put(Constant.Keys.destination, rule);
        m.put(Constant.Keys.optype, operationType.getName());
        m.put(Constant.Keys.datasyncvalue, value);

        MessageSender.get().send(Constant.mqRegion, Constant.mqSyncQueueName, m, dbRoute.getRouteKey());

        // 上报发送状态
        DestinationRuleConfig entityRuleConfig =
            DestinationRuleConfig.get(value.getEntityNumber(), rule);
        // Reported once per message sent, with the change's row count and status DATA_SEND.
        DtsStatusReporterFactory.get()
            .realtimeReport(
                value.getGid(),
                entityRuleConfig,
                operationType.getName(),
                value.getCount(),
                DtsStatusType.DATA_SEND,
                0L);
      }
    }
  }
}
