package kd.bos.cache;

/** Stand-in of the host platform's cache settings. */
public class CacheConfigInfo {

  int maxItemSize = Integer.MAX_VALUE;
  /** Seconds that an entry lives; 0 keeps it. */
  int timeout;
  /** Whether the timeout runs from the put (true) or from the last access (false). */
  boolean timeToLive;

  public void setMaxItemSize(int maxItemSize) {
    this.maxItemSize = maxItemSize;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setTimeToLive(boolean timeToLive) {
    this.timeToLive = timeToLive;
  }
}
