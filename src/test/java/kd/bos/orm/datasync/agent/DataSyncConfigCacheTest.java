/*
 * Tests the per-account config cache: when it notices new rows, which rows become rules, what an
 * upgrade does, field lookup by region, and the mapping from tables to entities. Each test starts
 * with a new account, so the cache starts empty. Rows are written with SQL, so a row added after
 * an entity is loaded is seen only after a config change is sent or removeCache is called.
 */
package kd.bos.orm.datasync.agent;

import static kd.bos.orm.datasync.DtsFixtures.addCustomTable;
import static kd.bos.orm.datasync.DtsFixtures.addRule;
import static kd.bos.orm.datasync.DtsFixtures.body;
import static kd.bos.orm.datasync.DtsFixtures.drain;
import static kd.bos.orm.datasync.DtsFixtures.newAccount;
import static kd.bos.orm.datasync.DtsFixtures.registerEntity;
import static kd.bos.orm.datasync.DtsFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageQueue.Message;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.Constant;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataSyncConfigCacheTest {

  private DataSyncConfigCache cache;

  @BeforeEach
  void setUp() {
    newAccount();
    cache = DataSyncConfigCache.get();
  }

  @Test
  void configChangeIsAnnouncedAndSeenByTheNextLookup() {
    String entity = unique("cfg");
    addRule(entity, "FULLTEXT", "es");
    // The first lookup loads the entity's one rule.
    assertEquals(1, cache.getEntitySyncDestinationType(entity).length);
    addRule(entity, "BUSINESSDB", "db");
    // The second row was written after loading and is not seen yet, because the cache keeps what
    // it loaded.
    assertEquals(1, cache.getEntitySyncDestinationType(entity).length);
    // The version before the change, used to check that it rises by exactly one.
    long version = new SyncConfigVersion().getLastVersion();
    drain(Constant.mqSyncConfigQueueName);
    List<Object> ids = List.of(7L);
    List<Object[]> rows = List.<Object[]>of(new Object[] {"working"});

    // An UPDATE of fstatus for id 7 publishes one config message with the ids, the rows and one
    // ColumnInfo per column; it also raises the stored version and makes the next lookup read the
    // rows again.
    DataSyncInitConfigAgent.get().send(DBRoute.basedata, OperationType.UPDATE, ids,
        new DbMetadataColumn[] {new DbMetadataColumn("fstatus", Types.VARCHAR, 0)}, rows);

    List<Message> sent = drain(Constant.mqSyncConfigQueueName);
    assertEquals(1, sent.size());
    Map<String, Object> body = body(sent.get(0));
    assertEquals("update", body.get(Constant.Keys.optype));
    assertEquals(ids, body.get(Constant.Keys.ids));
    assertEquals(rows, body.get(Constant.Keys.data));
    // The column's name and Types code are copied into the ColumnInfo.
    ColumnInfo column = ((List<ColumnInfo>) body.get(Constant.Keys.fields)).get(0);
    assertEquals("fstatus", column.getFiledName());
    assertEquals(Types.VARCHAR, column.getDbtype());
    assertEquals(version + 1, new SyncConfigVersion().getLastVersion());
    // After the change, both rows are seen.
    assertEquals(2, cache.getEntitySyncDestinationType(entity).length);
  }

  @Test
  void destinationRulesComeFromEnabledRowsOfSwitchedOnBusinessTypes() {
    String entity = unique("rules");
    // Of these six rows, three become rules: the enabled rows with status prepare, working or
    // suspend whose business type is on, either bt_on or none. The rows with FENABLE 0, status
    // closed or business type bt_off are dropped.
    addRule(entity, "FULLTEXT", " es1, ,es2 ", "working", "1", null, null);
    addRule(entity, "BUSINESSDB", "db", "prepare", "1", "bt_on", null);
    addRule(entity, "BUSINESSDB", "db", "suspend", "1", null, null);
    addRule(entity, "BUSINESSDB", "db", "working", "0", null, null);
    addRule(entity, "BUSINESSDB", "db", "closed", "1", null, null);
    addRule(entity, "FULLTEXT", "es", "working", "1", "bt_off", null);
    System.setProperty("dts.businesstype.bt_off.enable", "false");
    try {
      assertEquals(3, cache.getEntitySyncDestinationType(entity).length);
      // Only the working row is returned by this lookup; each item of its region is trimmed and
      // the blank item is dropped.
      DestinationTransRule[] working = cache.getWorkingDestinationType(entity);
      assertEquals(1, working.length);
      assertEquals(DestinationType.FULLTEXT, working[0].getType());
      assertEquals("es1,es2", working[0].getRegion());
    } finally {
      System.clearProperty("dts.businesstype.bt_off.enable");
    }
    // An entity with no rows gives an empty array, not null.
    assertEquals(0, cache.getEntitySyncDestinationType(unique("none")).length);
  }

  @Test
  void anUpgradeServesTheConfigAlreadyHeld() {
    String entity = unique("upg");
    addRule(entity, "BUSINESSDB", "db");
    // While upgradering is set, the cache serves what it already holds, which is nothing for this
    // new account, so the row is not loaded.
    UpgraderStatus.status.setUpgradering(true);
    try {
      assertEquals(0, cache.getEntitySyncDestinationType(entity).length);
    } finally {
      UpgraderStatus.status.setUpgradering(false);
    }
    // removeCache drops what was held, so the next lookup loads the row.
    cache.removeCache();
    assertEquals(1, cache.getEntitySyncDestinationType(entity).length);
  }

  @Test
  void fullTextFieldsOfAnEntity() {
    String entity = unique("fields");
    addRule(entity, "BUSINESSDB", "db", "working", "1", null, "fa");
    addRule(entity, "FULLTEXT", "es", "working", "1", null, "fb,fc");

    // Fields come from the FULLTEXT row only; the BUSINESSDB row's fa is ignored.
    assertEquals("fb,fc", cache.getFieldsByEntityName(entity));
    // The region matches ignoring case, so ES finds the es row.
    assertEquals("fb,fc", cache.getFieldsByEntityName(entity, "ES"));
    // A region with no FULLTEXT row, or an unknown entity, gives null.
    assertNull(cache.getFieldsByEntityName(entity, "other"));
    assertNull(cache.getFieldsByEntityName(unique("none")));
  }

  @Test
  void tablesMapToTheirEntityOnceCollectedAndLoaded() {
    String entity = unique("tab");
    String main = "t_" + entity;
    String custom = main + "_c";
    registerEntity(entity);
    addRule(entity, "BUSINESSDB", "db");
    // The metadata tables are collected into the table config first, because the custom table's
    // insert needs that config's FID.
    DtsConfigMetaService.instance.ensureCollectDefaultTableInfos(entity);
    addCustomTable(entity, custom, "fid");

    // Table names match ignoring case, so the upper-case entry table still maps to the entity.
    assertEquals(entity, cache.getEntityNumberByTableName(main.toUpperCase() + "_E"));
    assertNull(cache.getEntityNumberByTableName("t_unknown"));
    assertNull(cache.getTransRuleByTableName("t_unknown"));
    // Rules by table are the owning entity's rules, and null for an unknown table.
    assertEquals(DestinationType.BUSINESSDB, cache.getTransRuleByTableName(main)[0].getType());
    assertTrue(cache.isContainBDSyncRule(main + "_s"));
    assertFalse(cache.isContainBDSyncRule("t_unknown"));
    // Only config type 0 tables count as relation tables.
    assertTrue(cache.isRelationtable(custom));
    assertFalse(cache.isRelationtable(main));
    // The three collected tables plus the custom one.
    assertEquals(Set.of(main, main + "_e", main + "_s", custom), cache.getTableNamesByEntityNumber(entity));
    // A collected table's relation field is its parent's primary key, while a custom table's is
    // whatever its row stores.
    assertEquals("fentryid", cache.getRelationField(entity, main + "_s"));
    assertEquals("fid", cache.getRelationField(entity, custom));
    // The primary key lookup also ignores the case of the table name.
    assertEquals("fdetailid", cache.getPrimaryField(entity, main.toUpperCase() + "_S"));
  }
}
