/*
 * The single entry point for the ORM. The agent tests show one message sent per rule, and only
 * BUSINESSDB rules receiving DDL.
 */
package kd.bos.orm.datasync.agent;

import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.OperationType;

/** Takes each data change of the ORM and sends it on to the entity's sync destinations. */
public interface DataSyncAgent {

  void send(DBRoute dbRoute, OperationType operationType, DataSyncValue value);
}
