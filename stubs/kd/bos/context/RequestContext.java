package kd.bos.context;

/**
 * Stand-in of the host platform's request context: the tenant and account of the request that
 * the current thread serves.
 */
public class RequestContext {

  private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

  private final String tenantId;
  private final String accountId;

  private RequestContext(String tenantId, String accountId) {
    this.tenantId = tenantId;
    this.accountId = accountId;
  }

  /** Sets the context of the current thread's request, as the host does when a request starts. */
  public static RequestContext set(String tenantId, String accountId) {
    RequestContext rc = new RequestContext(tenantId, accountId);
    current.set(rc);
    return rc;
  }

  /** Clears the current thread's context, as the host does when a request ends. */
  public static void remove() {
    current.remove();
  }

  /** The current thread's context, or null when none is set. */
  public static RequestContext get() {
    return current.get();
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getAccountId() {
    return accountId;
  }
}
