package kd.bos.orm.datasync.agent;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * Whether T_DTS_TABLE_CONFIG_ENTRY has the column fparenttable (and the other columns added with
 * it); found out once per account and kept.
 */
public class UpgraderColumnParenttable {

    private final static Map<String, Boolean> upgradMap = new ConcurrentHashMap<>();

    public static boolean isUpgraded() {
        String accid = RequestContextInfo.get().getAccountId();
        return upgradMap.computeIfAbsent(accid, accountID -> DB.query(DBRoute.base,
                NoShardingHint.genNoShardingSQL(
                        "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = ? AND KSQL_COL_NAME = ?"),
                new Object[] {"t_dts_table_config_entry", "fparenttable"}, ResultSet::next));
    }
}
