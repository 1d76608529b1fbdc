/*
 * Reports, per account, whether t_dts_table_config has the fappid column, by looking it up in
 * KSQL_USERCOLUMNS on the base route. The answer is kept in a DtsUpgradedCache keyed by account
 * id, so each account queries only until its first answer is stored.
 */
package kd.bos.orm.datasync.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.hint.NoShardingHint;

public class UpgraderColumnAppid {

    private final static Map<String, DtsUpgradedCache> upgradMap = new ConcurrentHashMap<>();

    static class DtsUpgradedCache {

        private volatile boolean loaded = false;
        private volatile boolean upgraded = false;

        public boolean isUpgraded() {
            // Once loaded is true the stored answer is returned without querying again.
            if (!loaded) {
                upgraded = existColName("t_dts_table_config", "fappid");
                loaded = true;
            }
            return upgraded;
        }
    }

    /**
     * 判断表是否存有某列
     * @param tablename
     * @param colname
     * @return
     */
    public static boolean existColName(String tablename, String colname) {
        String strsql = NoShardingHint.genNoShardingSQL(
                "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME='" + tablename
                        + "' AND KSQL_COL_NAME ='" + colname + "'");
        // True when the lookup returns at least one row.
        return DB.query(DBRoute.base, strsql, rs -> rs.next());
    }

    public static boolean isUpgraded() {
        // account
        String accid = RequestContextInfo.get().getAccountId();
        return upgradMap.computeIfAbsent(accid, accountID->new DtsUpgradedCache()).isUpgraded();
    }
}
