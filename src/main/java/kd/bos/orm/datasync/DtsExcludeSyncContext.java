/*
 * Keeps a per-thread count of open contexts in a one-element array, so the count is updated in
 * place without setting the ThreadLocal again.
 */
package kd.bos.orm.datasync;

/**
 * Marks the current thread's database work as the data-sync service's own, not to be synced,
 * from create() until close(). Contexts nest.
 */
public class DtsExcludeSyncContext implements AutoCloseable {

  private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

  private DtsExcludeSyncContext() {
    // Each create raises the count and each close lowers it, so with two nested contexts
    // isExcludeSync stays true until both have closed.
    depth.get()[0]++;
  }

  public static DtsExcludeSyncContext create() {
    return new DtsExcludeSyncContext();
  }

  /** Whether the current thread is inside a context, so that its changes are not synced. */
  public static boolean isExcludeSync() {
    return depth.get()[0] > 0;
  }

  @Override
  public void close() {
    depth.get()[0]--;
  }
}
