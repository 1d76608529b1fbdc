/*
 * Publishes data sync configuration messages to the configuration queue through MessageSender,
 * keyed by the database route key. One send turns column metadata into ColumnInfo and packs
 * operation type, ids, fields and rows, then drops this account's config cache. The other sends a
 * single DataSyncValue and leaves the cache as is.
 */
package kd.bos.orm.datasync.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.Constant;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.send.MessageSender;

public class DataSyncInitConfigAgent {

    private static DataSyncInitConfigAgent instance = new DataSyncInitConfigAgent();

    public static DataSyncInitConfigAgent get() {
        return instance;
    }

    /**
     * The cache is cleared only after the send returns, so a send that throws leaves the cached
     * configuration in place.
     */
    public void send(DBRoute dbRoute, OperationType operationType, List<Object> pkls, DbMetadataColumn[] columns, List<Object[]> rows) {
        List<ColumnInfo> columnsLs = new ArrayList<ColumnInfo>(columns.length);
        for (DbMetadataColumn column : columns) {
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.setFiledName(column.getName());
            columnInfo.setDbtype(column.getDbType());
            columnInfo.setColumnIndex(column.getColumnIndex());
            columnsLs.add(columnInfo);
        }
        Map<String, Object> message = new HashMap<>(4);
        message.put(Constant.Keys.optype, operationType.getName());
        message.put(Constant.Keys.ids, pkls);
        message.put(Constant.Keys.fields, columnsLs);
        message.put(Constant.Keys.data, rows);
        MessageSender.get().send(Constant.mqRegion, Constant.mqSyncConfigQueueName, message, dbRoute.getRouteKey());
        DataSyncConfigCache.get().removeCache();
    }

    public void send(DBRoute dbRoute, OperationType operationType, DataSyncValue value) {
        Map<String, Object> message = new HashMap<>(2);
        message.put(Constant.Keys.optype, operationType.getName());
        message.put(Constant.Keys.datasyncvalue, value);
        MessageSender.get().send(Constant.mqRegion, Constant.mqSyncConfigQueueName, message, dbRoute.getRouteKey());
    }

}
