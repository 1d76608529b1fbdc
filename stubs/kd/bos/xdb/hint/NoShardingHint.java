package kd.bos.xdb.hint;

/** Stand-in of the host platform's sharding hint: marks a statement to run unsharded. */
public class NoShardingHint {

  public static String genNoShardingSQL(String sql) {
    return "/*+ NOSHARDING */ " + sql;
  }
}
