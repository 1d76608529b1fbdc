package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Stand-in of the host platform's distributed lock: one lock per key in this process. */
public class DLock implements AutoCloseable {

  private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

  private final ReentrantLock lock;
  private boolean held;

  private DLock(ReentrantLock lock) {
    this.lock = lock;
  }

  public static DLock create(String key) {
    return new DLock(locks.computeIfAbsent(key, k -> new ReentrantLock()));
  }

  /** Whether the lock was got within the given milliseconds. */
  public boolean tryLock(long millis) {
    try {
      held = lock.tryLock(millis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      held = false;
    }
    return held;
  }

  /** Releases the lock if this handle holds it. */
  @Override
  public void close() {
    if (held) {
      held = false;
      lock.unlock();
    }
  }
}
