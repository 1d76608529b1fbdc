package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** Stand-in of the host platform's transaction handle: close() commits and ends it. */
public class TXHandle implements AutoCloseable {

  private final Connection con;

  TXHandle(Connection con) {
    this.con = con;
  }

  @Override
  public void close() {
    TX.end(con);
    try (Connection c = con) {
      c.commit();
    } catch (SQLException e) {
      throw new KDException(e, BosErrorCode.sQL, e.getMessage());
    }
  }
}
