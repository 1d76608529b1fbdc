package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the host platform's database access. Every route goes over JDBC to one H2 database
 * whose URL is the system property dts.db.url, by default an in-memory database that lives as
 * long as the process. The first connection runs the data-sync schema (dts_schema.sql) and
 * creates KSQL_USERCOLUMNS, the host's catalog view of the columns of each table. Work on a
 * thread inside TX.requiresNew() uses that transaction's connection.
 */
public class DB {

  private static final String URL =
      System.getProperty("dts.db.url", "jdbc:h2:mem:dts;DB_CLOSE_DELAY=-1");
  private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
  private static volatile boolean initialized;

  private interface Work<T> {
    T run(Connection con) throws Exception;
  }

  /** A new connection to the database, with auto-commit on. */
  public static Connection connect() {
    try {
      Connection con = DriverManager.getConnection(URL, "sa", "");
      if (!initialized) {
        initialize(con);
      }
      return con;
    } catch (SQLException e) {
      throw new KDException(e, BosErrorCode.sQL, e.getMessage());
    }
  }

  private static synchronized void initialize(Connection con) throws SQLException {
    if (initialized) {
      return;
    }
    try (Statement st = con.createStatement()) {
      st.execute("RUNSCRIPT FROM 'classpath:/dts_schema.sql'");
      st.execute("CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS SELECT LOWER(TABLE_NAME) KSQL_COL_TABNAME,"
          + " LOWER(COLUMN_NAME) KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA()");
    }
    initialized = true;
  }

  private static <T> T run(String sql, Work<T> work) {
    Connection tx = TX.current();
    try {
      if (tx != null) {
        return work.run(tx);
      }
      try (Connection con = connect()) {
        return work.run(con);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new KDException(e, BosErrorCode.sQL, e.getMessage() + "; sql: " + sql);
    }
  }

  private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
    for (int i = 0; i < params.length; i++) {
      ps.setObject(i + 1, params[i]);
    }
  }

  public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
    return run(sql, con -> {
      try (PreparedStatement ps = con.prepareStatement(sql)) {
        bind(ps, params);
        try (ResultSet rs = ps.executeQuery()) {
          return handler.handle(rs);
        }
      }
    });
  }

  public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
    return query(route, sql, new Object[0], handler);
  }

  public static void execute(DBRoute route, String sql, Object[] params) {
    run(sql, con -> {
      try (PreparedStatement ps = con.prepareStatement(sql)) {
        bind(ps, params);
        return ps.executeUpdate();
      }
    });
  }

  public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
    run(sql, con -> {
      try (PreparedStatement ps = con.prepareStatement(sql)) {
        for (Object[] params : paramsList) {
          bind(ps, params);
          ps.addBatch();
        }
        return ps.executeBatch();
      }
    });
  }

  /** An id unique in this process. */
  public static long genGlobalLongId() {
    return ids.incrementAndGet();
  }

  public static long[] genGlobalLongIds(int count) {
    long[] ret = new long[count];
    for (int i = 0; i < count; i++) {
      ret[i] = genGlobalLongId();
    }
    return ret;
  }
}
