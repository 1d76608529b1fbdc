package kd.bos.db;

/** Stand-in of the host platform's database route: which database a statement goes to. */
public class DBRoute {

  public static final DBRoute basedata = new DBRoute("basedata");
  public static final DBRoute base = new DBRoute("base");

  private final String routeKey;

  public DBRoute(String routeKey) {
    this.routeKey = routeKey;
  }

  public String getRouteKey() {
    return routeKey;
  }
}
