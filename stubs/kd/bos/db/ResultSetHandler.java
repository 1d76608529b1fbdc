package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in of the host platform's reader of a query's result. */
public interface ResultSetHandler<T> {
  T handle(ResultSet rs) throws Exception;
}
