/*
 * Runs one insert sync from end to end. It sets the request account, registers an entity with a
 * main table and one entry table, and stores two enabled, working rules for that entity: a
 * FULLTEXT rule with a field list and a BUSINESSDB rule without one. The library then collects the
 * entity's default tables, and the example prints the rules the config cache returns and the
 * entity that owns the entry table. Finally it sends one insert through DataSyncAgentImpl and
 * prints every message that lands on the sync queue.
 */
package example;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.EntityMetadata;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.datasync.Constant;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgentImpl;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;

/** Syncs one insert of a sales order: the host's part first, then the library's. */
public class DataSyncExample {

  public static void main(String[] args) {
    // The host: the request's account, the entity's metadata and its two sync rules.
    RequestContext.set("tenant1", "account1");
    DataCacheReader.get().register(new EntityMetadata("demo_order", "demo_app",
        new EntityMetadata.Table("demo_order", "t_demo_order", "fid")
            .addChild(new EntityMetadata.Table("entryentity", "t_demo_orderentry", "fentryid"))));
    // Both rows get FSTATUS working and FENABLE 1 as literals, so only the entity, fields,
    // destination and region vary per row.
    String sql = "INSERT INTO T_DTS_DATASYNCCONFIG(FID, FENTITYNUMBER, FENTITYFIELDS, FDESTINATIONTYPE,"
        + " FREGION, FSTATUS, FENABLE) VALUES(?, ?, ?, ?, ?, 'working', '1')";
    DB.execute(DBRoute.basedata, sql,
        new Object[] {DB.genGlobalLongId(), "demo_order", "billno,amount", "FULLTEXT", "search"});
    // A null FENTITYFIELDS leaves this BUSINESSDB rule with no field list.
    DB.execute(DBRoute.basedata, sql,
        new Object[] {DB.genGlobalLongId(), "demo_order", null, "BUSINESSDB", "reportdb"});

    // The library.
    DtsConfigMetaService.instance.ensureCollectDefaultTableInfos("demo_order");
    // Two rules are expected here, one per row stored above.
    for (DestinationTransRule rule : DataSyncConfigCache.get().getEntitySyncDestinationType("demo_order")) {
      System.out.println("rule: " + rule.getType() + " region=" + rule.getRegion());
    }
    System.out.println("entity of t_demo_orderentry: "
        + DataSyncConfigCache.get().getEntityNumberByTableName("t_demo_orderentry"));

    // The agent sends one message for each of the entity's rules, so the loop below prints two
    // lines.
    new DataSyncAgentImpl().send(DBRoute.basedata, OperationType.INSERT, new DataSyncValue("demo_order", "gid-1", 1));
    // Polling until the queue returns null drains it completely.
    for (MessageQueue.Message m; (m = MessageQueue.poll(Constant.mqRegion, Constant.mqSyncQueueName)) != null; ) {
      Map<?, ?> body = (Map<?, ?>) m.getBody();
      DestinationTransRule rule = (DestinationTransRule) body.get(Constant.Keys.destination);
      DataSyncValue value = (DataSyncValue) body.get(Constant.Keys.datasyncvalue);
      // The route key is the name of the DBRoute given to send, which is basedata here.
      System.out.println("message on " + Constant.mqSyncQueueName + ": destination=" + rule.getType()
          + " optype=" + body.get(Constant.Keys.optype) + " entity=" + value.getEntityNumber()
          + " gid=" + value.getGid() + " routeKey=" + m.getRouteKey());
    }
  }
}
