/*
 * Checks how DataSyncAgentImpl routes one data change. Each of the entity's rules gets one message
 * on the sync queue, carrying the operation name, the same DataSyncValue, the rule and the route's
 * name as route key, and each message adds one DATA_SEND report. DDL goes only to BUSINESSDB
 * rules, an entity with no rules yields nothing, and a change to the config entity goes to the
 * config queue with a CONFIG_CHANGED report instead. Reports pile up in a shared reporter, so each
 * test looks only at the reports added after it starts.
 */
package kd.bos.orm.datasync.agent;

import static kd.bos.orm.datasync.DtsFixtures.addRule;
import static kd.bos.orm.datasync.DtsFixtures.body;
import static kd.bos.orm.datasync.DtsFixtures.drain;
import static kd.bos.orm.datasync.DtsFixtures.newAccount;
import static kd.bos.orm.datasync.DtsFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusReporterFactory.Report;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.mq.MessageQueue.Message;
import kd.bos.orm.datasync.Constant;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataSyncAgentImplTest {

  private final DataSyncAgent agent = new DataSyncAgentImpl();

  @BeforeEach
  void setUp() {
    // A fresh account gives empty per-account caches, and draining both queues drops messages left
    // by earlier tests so that counts start at zero.
    newAccount();
    drain(Constant.mqSyncQueueName);
    drain(Constant.mqSyncConfigQueueName);
  }

  /**
   * Copies the reports from index from onward, so reports added later do not change the returned
   * list.
   */
  private static List<Report> reportsSince(int from) {
    List<Report> reports = DtsStatusReporterFactory.get().getReports();
    return new ArrayList<>(reports.subList(from, reports.size()));
  }

  @Test
  void sendsOneMessagePerRuleAndReportsEach() {
    String entity = unique("bill");
    addRule(entity, "FULLTEXT", "es");
    addRule(entity, "BUSINESSDB", "db");
    // The report count taken before the send separates this test's reports from earlier ones.
    int before = DtsStatusReporterFactory.get().getReports().size();
    DataSyncValue value = new DataSyncValue(entity, "g1", 3);

    agent.send(DBRoute.basedata, OperationType.INSERT, value);

    List<Message> sent = drain(Constant.mqSyncQueueName);
    Set<DestinationType> types = EnumSet.noneOf(DestinationType.class);
    for (Message m : sent) {
      Map<String, Object> body = body(m);
      assertEquals("insert", body.get(Constant.Keys.optype));
      assertSame(value, body.get(Constant.Keys.datasyncvalue));
      // The route key is the name of the DBRoute passed to send.
      assertEquals("basedata", m.getRouteKey());
      types.add(((DestinationTransRule) body.get(Constant.Keys.destination)).getType());
    }
    assertEquals(2, sent.size());
    // The two rules have different types, so collecting the types into a set checks both were
    // reached whatever the message order.
    assertEquals(EnumSet.allOf(DestinationType.class), types);
    List<Report> reports = reportsSince(before);
    assertEquals(2, reports.size());
    for (Report report : reports) {
      assertEquals(DtsStatusType.DATA_SEND, report.type);
      assertEquals(entity, report.config.getEntityNumber());
      // Each report carries the rule's entity and the value's count, which is 3 here.
      assertEquals(3, report.count);
    }
  }

  @Test
  void ddlGoesToBusinessDbRulesOnly() {
    String entity = unique("bill");
    addRule(entity, "FULLTEXT", "es");
    addRule(entity, "BUSINESSDB", "db");

    agent.send(DBRoute.basedata, OperationType.DDL, new DataSyncValue(entity, "g2", 1));

    List<Message> sent = drain(Constant.mqSyncQueueName);
    // Of the two rules, only BUSINESSDB receives the DDL, so exactly one message is sent.
    assertEquals(1, sent.size());
    DestinationTransRule rule = (DestinationTransRule) body(sent.get(0)).get(Constant.Keys.destination);
    assertEquals(DestinationType.BUSINESSDB, rule.getType());
  }

  @Test
  void entityWithoutRulesSendsNothing() {
    int before = DtsStatusReporterFactory.get().getReports().size();

    agent.send(DBRoute.basedata, OperationType.UPDATE, new DataSyncValue(unique("norule"), "g3", 1));

    assertTrue(drain(Constant.mqSyncQueueName).isEmpty());
    // With no rule there is neither a message nor a report.
    assertTrue(reportsSince(before).isEmpty());
  }

  @Test
  void configEntityChangeGoesToTheConfigQueue() {
    // A rule on Constant.dataSyscConfigEntity sends that entity's changes to the config queue.
    addRule(Constant.dataSyscConfigEntity, "BUSINESSDB", "db");
    int before = DtsStatusReporterFactory.get().getReports().size();
    DataSyncValue value = new DataSyncValue(Constant.dataSyscConfigEntity, "g4", 1);

    agent.send(DBRoute.basedata, OperationType.UPDATE, value);

    // Nothing from the config entity reaches the data queue.
    assertTrue(drain(Constant.mqSyncQueueName).isEmpty());
    List<Message> sent = drain(Constant.mqSyncConfigQueueName);
    assertEquals(1, sent.size());
    assertEquals("update", body(sent.get(0)).get(Constant.Keys.optype));
    assertSame(value, body(sent.get(0)).get(Constant.Keys.datasyncvalue));
    List<Report> reports = reportsSince(before);
    assertEquals(1, reports.size());
    // The config entity's single report is CONFIG_CHANGED rather than DATA_SEND.
    assertEquals(DtsStatusType.CONFIG_CHANGED, reports.get(0).type);
  }
}
