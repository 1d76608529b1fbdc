/*
 * Keeps, for each account, an in-memory cache of the tables tied to each entity. Each entity has
 * two sets read through DtsTableConfigRepository: config type "1" rows for default metadata tables
 * and config type "0" rows for locally defined tables. A reverse map from lower-cased table name
 * to entity number sits alongside them. The getters load an entity's set the first time it is
 * asked for, while the reload methods overwrite it from the repository and re-register its table
 * names. flushRelationTables first has DtsConfigMetaService rewrite the stored default rows, then
 * reloads this cache and clears DataSyncConfigCache, and getMetaTableMap links both sets into a
 * tree of MetaTable nodes.
 */
package kd.bos.orm.datasync.agent;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;
import kd.bos.orm.datasync.repository.DtsTableConfigRepository;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体关联的表
 *
 */
public class RelationTablesCache {

    Logger log = LoggerFactory.getLogger(RelationTablesCache.class);

    /**
     * One cache per account id, so accounts never share table relations; an account's cache is
     * created on its first get().
     */
    private static Map<String, RelationTablesCache> instances = new ConcurrentHashMap<>(2);

    /**
     * 两个来源合并融合
     * key: tableName.toLowerCase()
     * value: entitynumber
     */
    private ConcurrentHashMap<String, String> tableNameEntityNumberMap = new ConcurrentHashMap<>(8);
    /**
     * 本地自定义
     */
    private ConcurrentHashMap<String, Set<TableInfo>> selfDefinedRelationTablesMap = new ConcurrentHashMap<>(8);
    /**
     * 默认注册元数据
     */
    private ConcurrentHashMap<String, Set<TableInfo>> defaultMetaRelationTablesMap = new ConcurrentHashMap<>(8);

    private RelationTablesCache(){}

    public static RelationTablesCache get(){
        // Reads the account from the current RequestContext, so callers must run on a thread that
        // has one.
        String accid = RequestContext.get().getAccountId();
        return instances.computeIfAbsent(accid, v->new RelationTablesCache());
    }

    /**
     * 获取EntityTable元数据结构
     * @param entityNumber
     * @return
     */
    public Set<TableInfo> getEntityTableInfos(String entityNumber) {
        // 1, default
        return defaultMetaRelationTablesMap.computeIfAbsent(entityNumber,
                k->DtsTableConfigRepository.get().getRelationTableConfig(entityNumber, "1"));
    }

    /**
     * 强制从数据库加载表关联关系
     * @param entityNumber
     */
    public void reloadEntityTableConfig(String entityNumber){
        // Unlike getEntityTableInfos, which loads only when the key is absent, put replaces any
        // cached set, so later reads see the repository's current type "1" rows.
        defaultMetaRelationTablesMap.put(entityNumber,
                DtsTableConfigRepository.get().getRelationTableConfig(entityNumber, "1"));
    }

    /**
     * 本地自定义表
     * @param entityNumber
     * @return
     */
    public Set<TableInfo> getRelationTableInfos(String entityNumber){
        // Loads the entity's type "0" rows once; later calls return the cached set until
        // reloadRelationTableConfig or reloadAllRelationTables replaces it.
        return selfDefinedRelationTablesMap.computeIfAbsent(entityNumber,
                k -> DtsTableConfigRepository.get().getRelationTableConfig(entityNumber, "0"));
    }

    /**
     * 强制从数据库加载表关联关系
     * @param entityNumber
     */
    public void reloadRelationTableConfig(String entityNumber){
        selfDefinedRelationTablesMap.put(entityNumber,
                DtsTableConfigRepository.get().getRelationTableConfig(entityNumber, "0"));
    }

    /**
     * table number
     * @param tablename
     * @param entityNumber
     */
    public void putTableNameEntityNumber(String tablename, String entityNumber){
        // Keys are lower-cased here and in getEntityNumberByTableName so lookups ignore case;
        // registering a table under a second entity overwrites the first mapping.
        this.tableNameEntityNumberMap.put(tablename.toLowerCase(), entityNumber);
    }

    /**
     * 根据表获取实体
     * @param table
     * @return
     */
    public String getEntityNumberByTableName(String table){
        // A null name yields null instead of failing on toLowerCase; an unregistered table also
        // yields null.
        if (table == null){
            return null;
        }
        return tableNameEntityNumberMap.get(table.toLowerCase());
    }

    public Set<String> getTableNamesByEntityNumber(final String entitynumber){
        // Union of the table names from both sets, with duplicates merged by the set; if loading
        // throws, the error is logged and the names gathered so far are returned, possibly none.
        Set<String> tables = new HashSet<>(16);
        try{
            for (TableInfo table : this.getEntityTableInfos(entitynumber)){
                tables.add(table.getTableName());
            }
            for (TableInfo table : this.getRelationTableInfos(entitynumber)){
                tables.add(table.getTableName());
            }
        }catch (Exception ex){
            ExceptionLogger.error(DataSyncConfigCache.class,
                    String.format("dts getTableNamesByEntityNumber %s error", entitynumber), ex);
        }
        return tables;
    }

    /**
     * 强制刷新表相关关联
     * @param entityNumber
     */
    public void flushRelationTables(String entityNumber){
        // Order matters: forceFlush true rewrites the stored rows without the staleness check, the
        // reload then reads those new rows, and DataSyncConfigCache is cleared last so it rebuilds
        // from the refreshed cache.
        DtsConfigMetaService.instance.doFlushRelationTables(entityNumber, true);
        // cache
        reloadRelationTables(entityNumber);
        // clean
        DataSyncConfigCache.get().removeCache();
    }

    /**
     * 重载
     * @param entityNumber
     */
    public void reloadRelationTables(String entityNumber){
        // Both sets are replaced before getTableNamesByEntityNumber reads them, so the table names
        // registered below come from fresh data.
        reloadRelationTableConfig(entityNumber);
        reloadEntityTableConfig(entityNumber);
        //重建表名-entityNumber
        Set<String> tableNames = this.getTableNamesByEntityNumber(entityNumber);
        for (String tableName : tableNames){
            this.putTableNameEntityNumber(tableName, entityNumber);
        }
    }

    /**
     * 重载所有表关联信息
     */
    public void reloadAllRelationTables() {
        // Loads every config row in one query and groups them by entity number; entities with no
        // rows keep whatever is already cached.
        Set<TableInfo> tableInfoSet  = DtsTableConfigRepository.get().getRelationTableConfig();
        Map<String,List<TableInfo>> mapTableinfo = tableInfoSet.stream()
                .collect(Collectors.groupingBy(TableInfo::getEntityNumber));
        mapTableinfo.forEach((key, value) -> {
            // Each entity's rows are split by config type into the two maps, replacing the cached
            // sets; every row, whatever its type, is still registered in the reverse map below.
            selfDefinedRelationTablesMap.put(key,
                    value.stream()
                            .filter(tableInfo -> tableInfo.getConfigtype().equals("0"))
                            .collect(Collectors.toSet()));
            defaultMetaRelationTablesMap.put(key,
                    value.stream()
                            .filter(tableInfo -> tableInfo.getConfigtype().equals("1"))
                            .collect(Collectors.toSet()));

            // Example: rows (T_A, "1") and (T_A_E, "0") for entity X map both t_a and t_a_e to X.
            for (TableInfo tableInfo : value) {
                this.putTableNameEntityNumber(tableInfo.getTableName(), tableInfo.getEntityNumber());
            }
        });
    }

    /**
     * table名称和表结构元数据的映射
     *
     * @param entityNumber
     * @return
     */
    public Map<String, MetaTable> getMetaTableMap(String entityNumber) {
        // Keys are lower-cased table names, which is also how child entries look up their parent.
        Map<String, MetaTable> metaTableMap = new HashMap<>(8);

        Set<TableInfo> metaTables = getEntityTableInfos(entityNumber);
        // The first level-1 default table becomes the main table and the root; get(0) needs at
        // least one such table to exist.
        TableInfo mainTable = metaTables.stream().filter(tableInfo -> tableInfo.getLevel() == 1).collect(Collectors.toList()).get(0);
        MetaTable mainMetaTable = new MetaTable(mainTable.getTableName(), mainTable.getPrimaryKey());
        metaTableMap.put(mainMetaTable.getTableName().toLowerCase(), mainMetaTable);

        // 构建子表元数据
        List<TableInfo> childTableList = metaTables.stream().filter(tableInfo -> tableInfo.getLevel() > 1).collect(Collectors.toList());
        // Ascending level puts each parent before its children, so the parent lookup below finds
        // an entry already built; for example, rows at levels 3, 2, 2 are handled as 2, 2, 3. A
        // parent name not in the map gives a null parent.
        Collections.sort(childTableList, Comparator.comparingInt(TableInfo::getLevel));
        for (TableInfo item : childTableList) {
            MetaTable childrenMetaTable = new MetaTable(item.getTableName(), item.getPrimaryKey(), item.getRelationField(), item.getParentfield(), metaTableMap.get(item.getParenttable().toLowerCase()));
            metaTableMap.put(childrenMetaTable.getTableName().toLowerCase(), childrenMetaTable);
        }

        // 构建自定义表元数据
        Set<TableInfo> customTables = getRelationTableInfos(entityNumber);
        for (TableInfo item : customTables) {
            // Custom tables always hang under the main table; an empty primary key or parent field
            // falls back to the relation field, so a row with only relation field fid gives
            // MetaTable(name, fid, fid, fid, main).
            String primaryKey = StringUtils.isEmpty(item.getPrimaryKey()) ? item.getRelationField() : item.getPrimaryKey();
            String parentfield = StringUtils.isEmpty(item.getParentfield()) ? item.getRelationField() : item.getParentfield();
            MetaTable childrenMetaTable = new MetaTable(item.getTableName(), primaryKey, item.getRelationField(), parentfield, metaTableMap.get(mainTable.getTableName().toLowerCase()));
            metaTableMap.put(childrenMetaTable.getTableName().toLowerCase(), childrenMetaTable);
        }
        return metaTableMap;
    }
}
