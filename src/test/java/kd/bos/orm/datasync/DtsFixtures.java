/*
 * Test helpers that play the host: they set request contexts, register entity metadata, write
 * config rows straight into the tables the library reads, and drain queues. Every test starts with
 * newAccount and builds its names with unique, so anything the library keeps per account or per
 * entity cannot leak from one test into another. Rules go in through SQL, so a cache that has
 * already loaded an entity does not see new rows until a config change is sent or removeCache is
 * called, as the cache tests show.
 */
package kd.bos.orm.datasync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.EntityMetadata;
import kd.bos.dataentity.metadata.EntityMetadata.Table;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageQueue;

/** The host's part in the tests: request contexts, entity metadata, config rows and queues. */
public final class DtsFixtures {

  /**
   * Shared by all tests in a run; incrementAndGet gives acc1, acc2 and so on, never repeating
   * within one JVM.
   */
  private static final AtomicInteger seq = new AtomicInteger();

  private DtsFixtures() {
  }

  /** A name not used before in this run, so that tests share no entity or account. */
  public static String unique(String prefix) {
    return prefix + seq.incrementAndGet();
  }

  /** Sets a request context for a new account, whose per-account caches start empty. */
  public static String newAccount() {
    String accountId = unique("acc");
    // The tenant is the same for every account; only the account id makes the context new.
    RequestContext.set("tenant", accountId);
    return accountId;
  }

  /**
   * Writes one config row with every column given. enable is the FENABLE text, with 1 meaning on,
   * and status is stored as given, even a value outside ConfigureItemStatus such as closed.
   */
  public static void addRule(String entity, String type, String region, String status, String enable,
      String businessType, String fields) {
    DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_DATASYNCCONFIG(FID, FENTITYNUMBER, FENTITYFIELDS,"
        + " FDESTINATIONTYPE, FREGION, FSTATUS, FBUSINESSTYPE, FENABLE) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
        new Object[] {DB.genGlobalLongId(), entity, fields, type, region, status, businessType, enable});
  }

  public static void addRule(String entity, String type, String region) {
    // The common case: a working, enabled row with no business type and no field list.
    addRule(entity, type, region, "working", "1", null, null);
  }

  /**
   * Registers the entity's metadata: main table t_&lt;entity&gt; (fid), entry t_&lt;entity&gt;_e
   * (fentryid) and its sub-entry t_&lt;entity&gt;_s (fdetailid). Returns the main table.
   */
  public static Table registerEntity(String entity) {
    // Built from the inside out, so the main table holds the entry and the entry holds the
    // sub-entry; for entity x the tables are t_x, t_x_e and t_x_s.
    Table main = new Table(entity, "t_" + entity, "fid").addChild(
        new Table("entry", "t_" + entity + "_e", "fentryid").addChild(
            new Table("subentry", "t_" + entity + "_s", "fdetailid")));
    DataCacheReader.get().register(new EntityMetadata(entity, "app_" + entity, main));
    return main;
  }

  /** Adds a custom table (config type "0") to the entity's collected tables, stored as the library stores it. */
  public static void addCustomTable(String entity, String table, String relationField) {
    // Finds the entity's table config header, which must already exist (the cache test calls
    // ensureCollectDefaultTableInfos first); if there is none, FID 0 is used.
    long fid = DB.query(DBRoute.basedata, "SELECT FID FROM T_DTS_TABLE_CONFIG WHERE FENTITYNUMBER = ?",
        new Object[] {entity}, rs -> rs.next() ? rs.getLong(1) : 0L);
    // Config type 0 and level 0 with space-filled name, key and parent columns mark a custom table
    // that carries only its relation field.
    DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_TABLE_CONFIG_ENTRY(FID, FENTRYID, FSEQ, FRELATIONTABLE,"
        + " FRELATIONFIELD, FCONFIGTYPE, FNAME, FPRIMARYKEY, FPARENTTABLE, FPARENTFIELD, FLEVEL)"
        + " VALUES(?, ?, 1, ?, ?, '0', ' ', ' ', ' ', ' ', 0)",
        new Object[] {fid, DB.genGlobalLongId(), table, relationField});
  }

  /** Takes every message off the queue of the "dts" region. */
  public static List<MessageQueue.Message> drain(String queueName) {
    List<MessageQueue.Message> messages = new ArrayList<>();
    // Polls until the queue returns null, so a call in setUp clears messages left by earlier
    // tests.
    for (MessageQueue.Message m; (m = MessageQueue.poll(Constant.mqRegion, queueName)) != null; ) {
      messages.add(m);
    }
    return messages;
  }

  /**
   * The body is stored as an untyped map, and this unchecked cast lets tests read its keys without
   * casting each one.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> body(MessageQueue.Message message) {
    return (Map<String, Object>) message.getBody();
  }
}
