/*
 * Exercises DtsConfigMetaService, its repository and RelationTablesCache against the shared
 * in-memory database. Each test opens a new account and takes a fresh entity number. It then
 * registers that entity's metadata through DtsFixtures, which the assertions show as a main table
 * t_<entity>, an entry _e and a sub-entry _s, and collects the entity's default table rows.
 * Finally it checks the stored rows, the cache or the config version. Collection is expected to
 * run once per entity unless the stored rows are broken, and a flush is expected to keep custom
 * rows.
 */
package kd.bos.orm.datasync.meta;

import static kd.bos.orm.datasync.DtsFixtures.addCustomTable;
import static kd.bos.orm.datasync.DtsFixtures.addRule;
import static kd.bos.orm.datasync.DtsFixtures.newAccount;
import static kd.bos.orm.datasync.DtsFixtures.registerEntity;
import static kd.bos.orm.datasync.DtsFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.EntityMetadata.Table;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.MetaTable;
import kd.bos.orm.datasync.agent.RelationTablesCache;
import kd.bos.orm.datasync.agent.SyncConfigVersion;
import kd.bos.orm.datasync.agent.TableInfo;
import kd.bos.orm.datasync.repository.DtsTableConfigRepository;
import kd.bos.util.Pair;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DtsConfigMetaServiceTest {

  /**
   * A static instance that every test in the process shares.
   */
  private final DtsConfigMetaService service = DtsConfigMetaService.instance;
  private final DtsTableConfigRepository repository = DtsTableConfigRepository.get();
  private String entity;

  @BeforeEach
  void setUp() {
    // Runs before every test. The database outlives each test, so a new account and an entity
    // number not used before keep rows from earlier tests from matching.
    newAccount();
    entity = unique("meta");
  }

  /**
   * Reads the entity's rows fetched with "1" and returns the one for that table; orElseThrow fails
   * the test with NoSuchElementException when it is missing.
   */
  private TableInfo stored(String tableName) {
    return repository.getRelationTableConfig(entity, "1").stream()
        .filter(t -> t.getTableName().equals(tableName)).findFirst().orElseThrow();
  }

  @Test
  void collectsTheEntityTablesOnceAndKeepsCustomRowsOnFlush() {
    registerEntity(entity);

    // The first call stores the rows and must report true; the second finds them already there and
    // must report false.
    assertTrue(service.ensureCollectDefaultTableInfos(entity));
    assertFalse(service.ensureCollectDefaultTableInfos(entity));

    // One row each for the main table, the entry and the sub-entry.
    assertEquals(3, repository.getRelationTableConfig(entity, "1").size());
    TableInfo main = stored("t_" + entity);
    // The main table is expected at level 1 and relates through its own key fid.
    assertEquals(1, main.getLevel());
    assertEquals("fid", main.getRelationField());
    TableInfo sub = stored("t_" + entity + "_s");
    assertEquals("subentry", sub.getName());
    // Two steps below the main table, the sub-entry is expected at level 3 and keyed by fdetailid.
    // It links to the entry table t_<entity>_e through the entry's key fentryid on both sides.
    assertEquals(3, sub.getLevel());
    assertEquals("fdetailid", sub.getPrimaryKey());
    assertEquals("fentryid", sub.getRelationField());
    assertEquals("t_" + entity + "_e", sub.getParenttable());
    assertEquals("fentryid", sub.getParentfield());

    // Adds a custom row under the main table. The flush with true must leave it in place: the
    // entity still has one config, three rows are read with "1", and the custom row is still read
    // with "0".
    addCustomTable(entity, "t_" + entity + "_c", "fid");
    assertTrue(service.doFlushRelationTables(entity, true));
    assertEquals(1, repository.countRelationTableConfig(entity));
    assertEquals(3, repository.getRelationTableConfig(entity, "1").size());
    assertEquals("t_" + entity + "_c", repository.getRelationTableConfig(entity, "0").iterator().next().getTableName());
  }

  @Test
  void brokenStoredTablesAreCollectedAgain() {
    registerEntity(entity);
    service.ensureCollectDefaultTableInfos(entity);
    // A second config row holding only an id and the entity number makes the stored config broken.
    // Collecting again must report true and leave a single config.
    DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_TABLE_CONFIG(FID, FENTITYNUMBER) VALUES(?, ?)",
        new Object[] {DB.genGlobalLongId(), entity});
    assertTrue(service.ensureCollectDefaultTableInfos(entity));
    assertEquals(1, repository.countRelationTableConfig(entity));

    // A parent table of one space must count as missing, so collecting runs again and sets
    // t_<entity> back as the entry's parent.
    DB.execute(DBRoute.basedata, "UPDATE T_DTS_TABLE_CONFIG_ENTRY SET FPARENTTABLE = ' ' WHERE FRELATIONTABLE = ?",
        new Object[] {"t_" + entity + "_e"});
    assertTrue(service.ensureCollectDefaultTableInfos(entity));
    assertEquals("t_" + entity, stored("t_" + entity + "_e").getParenttable());
  }

  @Test
  void checkTaskCollectsTheTablesOfEntitiesWithRules() {
    registerEntity(entity);
    addRule(entity, "BUSINESSDB", "db");
    // Read before the task so the check below can see the version rise.
    long version = new SyncConfigVersion().getLastVersion();

    // The task must collect the tables of every entity with a rule, here the one just given a
    // BUSINESSDB rule.
    DataSyncConfigCache.get().runCheckDtsConfigMetaTask();

    assertEquals(3, repository.getRelationTableConfig(entity, "1").size());
    assertTrue(new SyncConfigVersion().getLastVersion() > version);
  }

  @Test
  void flushRelationTablesReloadsChangedMetadata() {
    // The test relies on the returned main table being the registered one, so a child added to it
    // shows up in the metadata without registering again.
    Table main = registerEntity(entity);
    service.ensureCollectDefaultTableInfos(entity);
    RelationTablesCache tables = RelationTablesCache.get();
    // This first read loads the three collected tables into the cache, so the flush below has
    // something to reload.
    assertEquals(3, tables.getEntityTableInfos(entity).size());
    main.addChild(new Table("entry2", "t_" + entity + "_e2", "fentryid2"));
    long version = new SyncConfigVersion().getLastVersion();

    // The flush must pick up the new entry, map its table name back to the entity and raise the
    // version by exactly one.
    tables.flushRelationTables(entity);

    assertEquals(4, tables.getEntityTableInfos(entity).size());
    assertEquals(entity, tables.getEntityNumberByTableName("t_" + entity + "_e2"));
    assertEquals(version + 1, new SyncConfigVersion().getLastVersion());
  }

  @Test
  void collectsTheAppidOnce() {
    registerEntity(entity);
    service.ensureCollectDefaultTableInfos(entity);

    // The pair holds whether this call stored an appid and the appid itself, here the one
    // registerEntity gave the entity.
    Pair<Boolean, String> first = service.ensureCollectDefaultAppid(entity);
    assertEquals(Boolean.TRUE, first.getFirst());
    assertEquals("app_" + entity, first.getSecond());
    assertEquals("app_" + entity, repository.getAppidFromTableConfig(entity));
    // Once the appid is stored, a second call must store nothing and report false.
    assertEquals(Boolean.FALSE, service.ensureCollectDefaultAppid(entity).getFirst());
  }

  @Test
  void metaTableMapBuildsTheTableTree() {
    registerEntity(entity);
    service.ensureCollectDefaultTableInfos(entity);
    addCustomTable(entity, "t_" + entity + "_c", "fid");

    // Keyed by table name. Each MetaTable points to the same parent object that the map holds,
    // hence the assertSame checks.
    Map<String, MetaTable> map = RelationTablesCache.get().getMetaTableMap(entity);

    MetaTable main = map.get("t_" + entity);
    assertNull(main.getParent());
    assertEquals("fid", main.getPrimaryKey());
    MetaTable entry = map.get("t_" + entity + "_e");
    assertSame(main, entry.getParent());
    // The entry joins its parent through the main table's key fid.
    assertEquals("fid", entry.getParentField());
    assertSame(entry, map.get("t_" + entity + "_s").getParent());
    MetaTable custom = map.get("t_" + entity + "_c");
    // The custom table, added with fid, hangs under the main table beside the entry.
    assertSame(main, custom.getParent());
    assertEquals("fid", custom.getPrimaryKey());
    // Exactly these four tables, with no other entries for the entity.
    assertEquals(Set.of("t_" + entity, "t_" + entity + "_e", "t_" + entity + "_s", "t_" + entity + "_c"), map.keySet());
  }
}
