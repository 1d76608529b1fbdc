/*
 * Builds an entity's default table relations and application id and stores them in the table
 * config repository. doFlushRelationTables checks, without a lock, whether the stored type "1"
 * rows need rebuilding. If so, it takes a distributed lock for the account and entity and checks
 * again under it. It then collects the entity's tables and replaces the default rows in a new
 * transaction, passing along the custom type "0" rows. ensureCollectDefaultAppid copies the
 * application id from the entity into the config only when the fappid column exists and no id is
 * stored yet.
 */
package kd.bos.orm.datasync.meta;

import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.agent.CollectEntityTableUtil;
import kd.bos.orm.datasync.agent.TableInfo;
import kd.bos.orm.datasync.agent.UpgraderColumnParenttable;
import kd.bos.orm.datasync.repository.DtsTableConfigRepository;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtsConfigMetaService {

    Logger log = LoggerFactory.getLogger(DtsConfigMetaService.class);

    public static final DtsConfigMetaService instance = new DtsConfigMetaService();

    private DtsConfigMetaService(){
    }

    /**
     * 采集应用appid，从实体和dts配置表
     * @param entityNumber
     * @return
     */
    public Pair<Boolean, String> ensureCollectDefaultAppid(String entityNumber){
        // Without the fappid column there is nowhere to store the id, so the result is (FALSE,
        // null).
        if (UpgraderColumnAppid.isUpgraded()) {
            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
                // The read and the update run in a transaction opened by TX.requiresNew, inside a
                // DtsExcludeSyncContext.
                try (TXHandle transactionStatus = TX.requiresNew()) {
                    // 1, 数据库
                    String appid = DtsTableConfigRepository.get().getAppidFromTableConfig(entityNumber);
                    // An id already stored wins: nothing is written and the result is (FALSE,
                    // null), the same as when neither source has an id.
                    if (!StringUtils.isEmpty(appid)) {
                        return new Pair<>(Boolean.FALSE, null);
                    }
                    // 2, 实体
                    appid = DataCacheReader.get().getAppid(entityNumber);
                    if (StringUtils.isNotEmpty(appid)) {
                        DtsTableConfigRepository.get().updateAppidToTablesConfig(entityNumber, appid);
                        // TRUE tells the caller the id was just written, and the pair carries that
                        // id.
                        return new Pair<>(Boolean.TRUE, appid);
                    }
                }
            }
        }
        return new Pair<>(Boolean.FALSE, null);
    }

    public boolean ensureCollectDefaultTableInfos(final String entityName){
        // Rewrites only when isFlushDefaultTablesConfig finds the stored rows stale, never forced.
        return doFlushRelationTables(entityName, false);
    }

    /**
     * 采集实体表关联关系，并写入数据库
     *
     * @param entityName
     * @param forceFlush
     * @return
     */
    public boolean doFlushRelationTables(final String entityName, final boolean forceFlush) {
        boolean isFlush = false;
        // The first check runs without the lock, so an entity whose stored config is fine takes no
        // lock at all.
        Set<TableInfo> tableInfoSet = DtsTableConfigRepository.get().getRelationTableConfig(entityName, "1");

        if (forceFlush || isFlushDefaultTablesConfig(entityName, tableInfoSet)) {

            log.info(MessageFormat.format("DtsConfigMetaDepend#doFlushRelationTables flush begin,"
                            + "entitynumber:{0}, forceFlush:{1}",
                    entityName, forceFlush)
            );

            String lockKey = getInsertDefaultTablesLockKey(entityName);
            // The lock serialises flushes of one entity in one account; if it is not acquired
            // within 120000 ms the method returns false and writes nothing.
            try (DLock dlock = DLock.create(lockKey)) {
                if (dlock.tryLock(120_000L)) {

                    log.info(MessageFormat.format("DtsConfigMetaDepend#doFlushRelationTables lockinto,"
                                    + "entitynumber:{0}, lockKey:{1}",
                            entityName, lockKey)
                    );

                    // Reread and recheck under the lock: another holder may have finished the
                    // flush while this one waited, and then nothing is rewritten unless forced.
                    tableInfoSet = DtsTableConfigRepository.get().getRelationTableConfig(entityName, "1");
                    if (forceFlush || isFlushDefaultTablesConfig(entityName, tableInfoSet)) {
                        // Custom rows are read before the delete so the insert can receive them
                        // alongside the freshly collected tables.
                        Set<TableInfo> customTableInfoSet = DtsTableConfigRepository.get().getRelationTableConfig(entityName, "0");
                        // 解析关联表, 获取关联关系
                        tableInfoSet = CollectEntityTableUtil.collectEntityTables(entityName);

                        // The delete of the old default rows and the insert of the new ones share
                        // one transaction opened by TX.requiresNew.
                        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
                            // requires new
                            try (TXHandle transactionStatus = TX.requiresNew()) {
                                // delete table config
                                DtsTableConfigRepository.get().deleteDefaultTablesConfig(entityName);
                                // add default tables config
                                DtsTableConfigRepository.get().insertDefaultTablesConfig(customTableInfoSet, entityName, tableInfoSet);
                            }
                        }

                        log.info(MessageFormat.format("DtsConfigMetaDepend#doFlushRelationTables flush end,"
                                        + "entitynumber:{0}, lockKey:{1}",
                                entityName, lockKey)
                        );

                        // True only when this call rewrote the rows.
                        isFlush = true;
                    }
                }
            }
        }
        return isFlush;
    }

    /**
     * Example: account 100 and entity bd_x give "/dts/insert_table/100/bd_x".
     */
    private String getInsertDefaultTablesLockKey(String entityName) {
        RequestContextInfo rc = RequestContextInfo.get();
        StringBuilder key = new StringBuilder();
        key.append("/dts");
        key.append("/insert_table");
        key.append("/").append(rc.getAccountId());
        key.append( "/").append(entityName);
        return key.toString();
    }

    /**
     * 实体关联表是否需要刷新并向数据库更新
     * @param entityNumber
     * @param tableInfoSet
     * @return
     */
    private boolean isFlushDefaultTablesConfig(final String entityNumber,
                                              final Set<TableInfo> tableInfoSet){
        // Any one of three cases, checked in order, asks for a flush: a count above 1, an empty
        // set, or, once the parenttable column exists, a row below level 1 without a parent table.
        boolean isFlush = false;

        // 1, 首先从数据库里面获取关联关系
        long count = DtsTableConfigRepository.get().countRelationTableConfig(entityNumber);

        //数据库里面的table配置异常
        if (count > 1L) {
            MessageFormat.format("DtsConfigMetaDepend#doFlushRelationTables isFlushDefaultTablesConfig,"
                            + "entitynumber:{0}, count:{1}",
                    entityNumber, count);
            // A count above 1 from countRelationTableConfig is treated as a bad stored config.
            isFlush = true;
        }
        else if (tableInfoSet.isEmpty()) {
            // 当前内存关系为空
            MessageFormat.format("DtsConfigMetaDepend#doFlushRelationTables isFlushDefaultTablesConfig,"
                            + "entitynumber:{0}, empty",
                    entityNumber);
            // No stored type "1" rows means the relations were never collected.
            isFlush = true;
        }
        // rebuild
        else if (UpgraderColumnParenttable.isUpgraded()) {
            for (TableInfo tableInfo : tableInfoSet) {
                // Only rows below level 1 need a parent table; the first one missing it is enough,
                // so the loop stops.
                if (StringUtils.isEmpty(tableInfo.getParenttable()) && tableInfo.getLevel() != 1L) {
                    MessageFormat.format("DtsConfigMetaDepend#doFlushRelationTables isFlushDefaultTablesConfig,"
                                    + "entitynumber:{0}, parenttable empty",
                            entityNumber);
                    isFlush = true;
                    break;
                }
            }
        }
        return isFlush;
    }
}
