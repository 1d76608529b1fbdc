/*
 * Reads and raises a single counter row; the cache test sees the version rise by exactly one after
 * a config change is sent.
 */
package kd.bos.orm.datasync.agent;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * The stored version of the sync config, in T_DTS_SYNCCONFIG_VERSION of the basedata route, so
 * that every node of the account sees a change.
 */
public class SyncConfigVersion {

    public long getLastVersion() {
        // The exclude context keeps this read from being synced as a data change of its own.
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            // If the FID 1 row is missing, the version reads as 0.
            return DB.query(DBRoute.basedata, "SELECT FVERSION FROM T_DTS_SYNCCONFIG_VERSION WHERE FID = ?",
                    new Object[] {1}, rs -> rs.next() ? rs.getLong(1) : 0L);
        }
    }

    public void incVersion() {
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            // The increment is done in a single statement, with no separate read first; if there
            // is no FID 1 row, nothing changes.
            DB.execute(DBRoute.basedata, "UPDATE T_DTS_SYNCCONFIG_VERSION SET FVERSION = FVERSION + 1 WHERE FID = ?",
                    new Object[] {1});
        }
    }
}
