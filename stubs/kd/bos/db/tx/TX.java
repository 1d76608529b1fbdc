package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the host platform's transactions: requiresNew() starts a transaction on a
 * connection of its own, which DB uses on this thread until the handle is closed.
 */
public class TX {

  private static final ThreadLocal<Deque<Connection>> stack = ThreadLocal.withInitial(ArrayDeque::new);

  public static TXHandle requiresNew() {
    Connection con = DB.connect();
    try {
      con.setAutoCommit(false);
    } catch (Exception e) {
      throw new KDException(e, BosErrorCode.sQL, e.getMessage());
    }
    stack.get().push(con);
    return new TXHandle(con);
  }

  /** The connection of the current thread's innermost transaction, or null outside one. */
  public static Connection current() {
    return stack.get().peek();
  }

  static void end(Connection con) {
    stack.get().remove(con);
  }
}
