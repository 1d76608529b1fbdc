/*
 * Caches one answer per account id. computeIfAbsent runs the schema check only the first time an
 * account is seen, and a false answer stays cached for that account just like a true one.
 */
package kd.bos.orm.datasync.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.orm.datasync.meta.UpgraderColumnAppid;

/**
 * Whether T_DTS_TABLE_CONFIG_ENTRY has the column fparenttable (and the other columns added with
 * it); found out once per account and kept.
 */
public class UpgraderColumnParenttable {

    private final static Map<String, Boolean> upgradMap = new ConcurrentHashMap<>();

    public static boolean isUpgraded() {
        String accid = RequestContextInfo.get().getAccountId();
        return upgradMap.computeIfAbsent(accid,
                accountID -> UpgraderColumnAppid.existColName("t_dts_table_config_entry", "fparenttable"));
    }
}
