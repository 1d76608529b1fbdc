package kd.bos.db;

import kd.bos.context.RequestContext;

/** Stand-in of the host platform's request context as its db layer sees it. */
public class RequestContextInfo {

  private final RequestContext rc;

  private RequestContextInfo(RequestContext rc) {
    this.rc = rc;
  }

  public static RequestContextInfo get() {
    return new RequestContextInfo(RequestContext.get());
  }

  public String getAccountId() {
    return rc.getAccountId();
  }
}
