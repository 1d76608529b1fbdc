/*
 * Implements the repository with plain SQL on DBRoute.basedata, against a header table holding an
 * FID per entity number and a detail table whose rows point back to that FID. Statements run
 * inside a DtsExcludeSyncContext and a TX.requiresNew handle, both closed by try-with-resources in
 * reverse order; the one exception is the ID lookup in the delete, which runs before them. Which
 * detail columns are selected or inserted depends on UpgraderColumnParenttable.isUpgraded(),
 * checked anew each time, and the appid read depends on UpgraderColumnAppid.isUpgraded().
 * Inserting never removes earlier rows, so replacing an entity's configuration takes a delete
 * followed by an insert.
 */
package kd.bos.orm.datasync.repository.impl;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.agent.TableInfo;
import kd.bos.orm.datasync.agent.UpgraderColumnParenttable;
import kd.bos.orm.datasync.meta.UpgraderColumnAppid;
import kd.bos.orm.datasync.repository.DtsTableConfigRepository;
import kd.bos.util.StringUtils;

public class DtsTableConfigRepositoryImpl implements DtsTableConfigRepository {

    private static final Log log = LogFactory.getLog(DtsTableConfigRepositoryImpl.class);

    /**
     * Shared instance returned by DtsTableConfigRepository.get(); the class has no instance
     * fields, so one object can serve all callers.
     */
    public static final DtsTableConfigRepositoryImpl instance = new DtsTableConfigRepositoryImpl();

    /**
     * 删除指定实体对象的关联表关系记录
     * 
     * @param entityNumber
     *            实体编码
     */
    @Override
    public void deleteDefaultTablesConfig(final String entityNumber) {

        StringBuilder querySql = new StringBuilder();
        querySql.append("SELECT FID FROM T_DTS_TABLE_CONFIG WHERE FENTITYNUMBER = ? ");

        StringBuilder mainSql = new StringBuilder();
        mainSql.append("DELETE FROM T_DTS_TABLE_CONFIG WHERE FENTITYNUMBER = ? ");

        // Detail rows are found only through the header FID, so the header IDs are collected
        // before any delete; deleting the headers first would leave no way to locate their entry
        // rows.
        List<Long> existIds = DB.query(DBRoute.basedata, querySql.toString(), new Object[] {entityNumber},
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws Exception {
                    List<Long> ret = new ArrayList<>(1);
                    while (rs.next()) {
                        ret.add(rs.getLong("FID"));
                    }
                    return ret;
                }
            });

        // 先查询ID，再按拼接的ID删除明细
        StringBuilder entrySql = new StringBuilder();
        // Builds one placeholder per ID, e.g. IDs 10, 20, 30 give "FID IN(?,?,?)" with paramsList
        // [10, 20, 30]; with no IDs the text would be "IN( )", which is why the entry delete below
        // is skipped when existIds is empty.
        entrySql.append("DELETE FROM T_DTS_TABLE_CONFIG_ENTRY WHERE FID IN(");
        List<Object> paramsList = new ArrayList<>(1);
        for (int i = 0; i < existIds.size(); i++) {
            entrySql.append("?");
            paramsList.add(existIds.get(i));
            if (i != existIds.size() - 1) {
                entrySql.append(",");
            }
        }
        entrySql.append(" ) ");

        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle h = TX.requiresNew()) {
                if (!existIds.isEmpty()) {
                    // Joins the IDs only for the log message, e.g. "10,20,30"; the SQL itself
                    // still binds them as parameters.
                    StringBuilder paramStr = new StringBuilder();
                    for (int i = 0; i < paramsList.size(); i++) {
                        paramStr.append(paramsList.get(i).toString());
                        if (i != paramsList.size() - 1) {
                            paramStr.append(",");
                        }
                    }
                    log.info(MessageFormat.format(
                        "DtsTableConfigRepository.get deleteDefaultTablesConfig,entrySql:{0}, entityNumber:{1}, paramsList:{2}",
                        entrySql.toString(), entityNumber, paramStr));
                    DB.execute(DBRoute.basedata, entrySql.toString(), paramsList.toArray());
                }
                // The header delete runs even when no IDs were found, in which case it simply
                // matches no rows.
                DB.execute(DBRoute.basedata, mainSql.toString(), new Object[] {entityNumber});
                log.info(MessageFormat.format(
                    "DtsTableConfigRepository.get deleteDefaultTablesConfig,mainSql:{0}, entityNumber:{1}",
                    mainSql.toString(), entityNumber));
            }
        }
    }

    /*
    * 获取某一个实体下的关联表和字段。
    * @param entityNumber
    * @param configType
    * @return   Set<TableInfo>
    *
    */
    @Override
    public Set<TableInfo> getRelationTableConfig(String entityNumber, final String configType) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT B.FRELATIONTABLE,B.FRELATIONFIELD");
        // The five extra columns are selected only after the parent-table upgrade; the row handler
        // tests the same flag, so the columns it reads match the select list.
        if (UpgraderColumnParenttable.isUpgraded()) {
            sql.append(",B.FNAME,B.FPRIMARYKEY,B.FPARENTTABLE,B.FPARENTFIELD,B.FLEVEL"); // 升级后才增加的字段
        }
        sql.append(" FROM T_DTS_TABLE_CONFIG A JOIN T_DTS_TABLE_CONFIG_ENTRY B ON A.fid = B.fid");
        sql.append(" WHERE A.FENTITYNUMBER = ? AND B.FCONFIGTYPE = ?");

        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle h = TX.requiresNew()) {
                // 从T_DTS_TABLE_CONFIG查询各个实体上的外键字段
                return DB.query(DBRoute.basedata, sql.toString(), new Object[] {entityNumber, configType},
                    new ResultSetHandler<Set<TableInfo>>() {
                        @Override
                        public Set<TableInfo> handle(ResultSet rs) throws Exception {
                            Set<TableInfo> tempTableSet = new HashSet<>(5);
                            while (rs.next()) {
                                TableInfo info = new TableInfo();
                                info.setTableName(rs.getString("FRELATIONTABLE"));
                                info.setRelationField(rs.getString("FRELATIONFIELD"));
                                // FCONFIGTYPE is not selected here, so the type is copied from the
                                // argument; insertDefaultTablesConfig writes "1" for rows from
                                // tableSet and "0" for custom rows.
                                info.setConfigtype(configType);
                                if (UpgraderColumnParenttable.isUpgraded()) {
                                    info.setName(rs.getString("FNAME"));
                                    info.setPrimaryKey(rs.getString("FPRIMARYKEY"));
                                    info.setParenttable(rs.getString("FPARENTTABLE"));
                                    info.setParentfield(rs.getString("FPARENTFIELD"));
                                    // getInt yields 0 when FLEVEL is null, so a missing level
                                    // reads as 0.
                                    info.setLevel(rs.getInt("FLEVEL"));
                                }
                                // Rows go into a HashSet, so whether equal-looking rows collapse
                                // depends on TableInfo's equals and hashCode.
                                tempTableSet.add(info);
                            }
                            return tempTableSet;
                        }
                    });
            }
        }
    }

    /*
    * 获取所有实体的关联表和字段。
    * @return   Set<TableInfo>
    *
    */
    @Override
    public Set<TableInfo> getRelationTableConfig() {
        StringBuilder sql = new StringBuilder();
        // Unlike the per-entity overload this has no WHERE clause and reads every entry of every
        // entity, so it also selects FENTITYNUMBER and FCONFIGTYPE to give each TableInfo its
        // owner and type.
        sql.append("SELECT A.FENTITYNUMBER, B.FRELATIONTABLE,B.FRELATIONFIELD,B.FCONFIGTYPE");
        if (UpgraderColumnParenttable.isUpgraded()) {
            sql.append(",B.FNAME,B.FPRIMARYKEY,B.FPARENTTABLE,B.FPARENTFIELD,B.FLEVEL"); // 升级后才增加的字段
        }
        sql.append(" FROM T_DTS_TABLE_CONFIG A JOIN T_DTS_TABLE_CONFIG_ENTRY B ON A.fid = B.fid");

        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle h = TX.requiresNew()) {
                // 从T_DTS_TABLE_CONFIG查询各个实体上的外键字段
                return DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<Set<TableInfo>>() {
                    @Override
                    public Set<TableInfo> handle(ResultSet rs) throws Exception {
                        Set<TableInfo> tempTableSet = new HashSet<>(5);
                        while (rs.next()) {
                            TableInfo info = new TableInfo();
                            info.setTableName(rs.getString("FRELATIONTABLE"));
                            info.setEntityNumber(rs.getString("FENTITYNUMBER"));
                            info.setRelationField(rs.getString("FRELATIONFIELD"));
                            info.setConfigtype(rs.getString("FCONFIGTYPE"));
                            if (UpgraderColumnParenttable.isUpgraded()) {
                                info.setName(rs.getString("FNAME"));
                                info.setPrimaryKey(rs.getString("FPRIMARYKEY"));
                                info.setParenttable(rs.getString("FPARENTTABLE"));
                                info.setParentfield(rs.getString("FPARENTFIELD"));
                                info.setLevel(rs.getInt("FLEVEL"));
                            }
                            tempTableSet.add(info);
                        }
                        return tempTableSet;
                    }
                });
            }
        }

    }

    /**
     * 添加指定实体对象的关联表关系记录
     * 
     * @param customTableInfoSet
     *            自定义的关联表和字段
     * @param entityNumber
     *            实体编码
     * @param tableSet
     *            关联表和对应表中的字段（即外键字段）
     */
    @Override
    public void insertDefaultTablesConfig(final Set<TableInfo> customTableInfoSet, final String entityNumber,
        final Set<TableInfo> tableSet) {

        String mainSql = "INSERT INTO T_DTS_TABLE_CONFIG(FID, FENTITYNUMBER) VALUES(?, ?)";
        StringBuilder entrySql = new StringBuilder();
        // The entry INSERT has six fixed placeholders plus five more after the upgrade, matching
        // the 6- or 11-element parameter arrays built below; both must change together.
        entrySql
            .append("INSERT INTO T_DTS_TABLE_CONFIG_ENTRY(FID, FENTRYID, FSEQ, FRELATIONTABLE, FRELATIONFIELD, FCONFIGTYPE");
        if (UpgraderColumnParenttable.isUpgraded()) {
            entrySql.append(",FNAME,FPRIMARYKEY,FPARENTTABLE,FPARENTFIELD,FLEVEL"); // 升级后才增加的字段
        }
        entrySql.append(") VALUES(?, ?, ?, ?, ?, ?");

        if (UpgraderColumnParenttable.isUpgraded()) {
            entrySql.append(",?, ?, ?, ?, ?"); // 升级后才增加的字段
        }
        entrySql.append(")");

        // One header ID is generated for the call, and every entry row from both sets points at it
        // through FID.
        long mainId = DB.genGlobalLongId();
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle h = TX.requiresNew()) {
                // 插入主表
                DB.execute(DBRoute.basedata, mainSql, new Object[] {mainId, entityNumber});
                // 批量插入明细表
                long[] entryIds = DB.genGlobalLongIds(tableSet.size());
                List<Object[]> paramsList = new ArrayList<>(tableSet.size());
                int i = 0;
                // Each call adds a new header row; calling it twice for one entity leaves two
                // headers, which countRelationTableConfig would report as 2.
                for (TableInfo tableInfo : tableSet) {
                    Object[] param = null;
                    if (UpgraderColumnParenttable.isUpgraded()) { // 升级后，增加父层相关字段的写入
                        // Empty or null optional values are written as a single space, e.g. a null
                        // name is stored as " ".
                        String name = StringUtils.isEmpty(tableInfo.getName()) ? " " : tableInfo.getName();
                        String primaryKey =
                            StringUtils.isEmpty(tableInfo.getPrimaryKey()) ? " " : tableInfo.getPrimaryKey();
                        String parenttable =
                            StringUtils.isEmpty(tableInfo.getParenttable()) ? " " : tableInfo.getParenttable();
                        String parentfield =
                            StringUtils.isEmpty(tableInfo.getParentfield()) ? " " : tableInfo.getParentfield();
                        // FSEQ is i + 1, so the first row gets 1, and FCONFIGTYPE "1" marks rows
                        // that came from tableSet.
                        param = new Object[] {mainId, entryIds[i], i + 1, tableInfo.getTableName(),
                            tableInfo.getRelationField(), "1", name, primaryKey, parenttable, parentfield,
                            tableInfo.getLevel()};
                    } else {
                        param = new Object[] {mainId, entryIds[i], i + 1, tableInfo.getTableName(),
                            tableInfo.getRelationField(), "1"};
                    }
                    paramsList.add(param);
                    i++;
                }
                DB.executeBatch(DBRoute.basedata, entrySql.toString(), paramsList);
                // 批量插入明细表
                if (!customTableInfoSet.isEmpty()) {
                    // Custom rows get fresh IDs, restart FSEQ at 1 and are marked "0"; two default
                    // tables and one custom table give sequences 1, 2 and then 1 again.
                    entryIds = DB.genGlobalLongIds(customTableInfoSet.size());
                    paramsList = new ArrayList<>(customTableInfoSet.size());
                    i = 0;
                    for (TableInfo tableInfo : customTableInfoSet) {
                        Object[] param = null;
                        if (UpgraderColumnParenttable.isUpgraded()) { // 升级后，增加父层相关字段的写入
                            String name = StringUtils.isEmpty(tableInfo.getName()) ? " " : tableInfo.getName();
                            String primaryKey =
                                StringUtils.isEmpty(tableInfo.getPrimaryKey()) ? " " : tableInfo.getPrimaryKey();
                            String parenttable =
                                StringUtils.isEmpty(tableInfo.getParenttable()) ? " " : tableInfo.getParenttable();
                            String parentfield =
                                StringUtils.isEmpty(tableInfo.getParentfield()) ? " " : tableInfo.getParentfield();
                            param = new Object[] {mainId, entryIds[i], i + 1, tableInfo.getTableName(),
                                tableInfo.getRelationField(), "0", name, primaryKey, parenttable, parentfield,
                                tableInfo.getLevel()};
                        } else {
                            param = new Object[] {mainId, entryIds[i], i + 1, tableInfo.getTableName(),
                                tableInfo.getRelationField(), "0"};
                        }
                        paramsList.add(param);
                        i++;
                    }
                    DB.executeBatch(DBRoute.basedata, entrySql.toString(), paramsList);
                }
            }
        }
    }

    /*
    * 关联表数量。   T_DTS_TABLE_CONFIG记录数
    * @param entityNumber
    * @return   long
    *
    */
    @Override
    public long countRelationTableConfig(String entityNumber) {

        // Counts header rows, not entry rows, so any result above 0 means the entity has at least
        // one header.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(fid) ");
        sql.append(" FROM T_DTS_TABLE_CONFIG ");
        sql.append(" WHERE FENTITYNUMBER = ?  ");

        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle h = TX.requiresNew()) {
                // The loop returns on its first pass, acting as an if: the first row's first
                // column, or 0 when no row comes back.
                return DB.query(DBRoute.basedata, sql.toString(), new Object[] {entityNumber}, rs -> {
                    while (rs.next()) {
                        return rs.getLong(1);
                    }
                    return 0L;
                });
            }
        }
    }

    /**
     * 获取T_DTS_TABLE_CONFIG中各实体的appid
     *
     * @param entityNumber
     * @return
     */
    @Override
    public String getAppidFromTableConfig(String entityNumber) {
        // With the appid upgrade flag off this returns null without querying, so callers cannot
        // tell that case apart from a missing header or a null FAPPID.
        if (!UpgraderColumnAppid.isUpgraded()) {
            // 未升级时，不执行该SQL
            return null;
        }
        String sql = "SELECT FAPPID FROM T_DTS_TABLE_CONFIG WHERE FENTITYNUMBER = ? ";
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle h = TX.requiresNew()) {
                // If several headers exist for the entity only the first row's FAPPID is returned,
                // and the SQL fixes no order among them.
                return DB.query(DBRoute.basedata, sql, new Object[] {entityNumber}, rs -> {
                    while (rs.next()) {
                        return rs.getString(1);
                    }
                    return null;
                });
            }
        }
    }

    /**
     * 设置T_DTS_TABLE_CONFIG中各实体的appid
     *
     * @param entityNumber
     * @param appid
     */
    @Override
    public void updateAppidToTablesConfig(String entityNumber, String appid) {
        // Sets FAPPID on every header row of the entity, and on none if it has no header; unlike
        // the reader it does not test the appid upgrade flag.
        String updateSql = "UPDATE T_DTS_TABLE_CONFIG SET FAPPID = ? WHERE FENTITYNUMBER = ? ";
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle h = TX.requiresNew()) {
                DB.execute(DBRoute.basedata, updateSql, new Object[] {appid, entityNumber});
            }
        }
    }
}
