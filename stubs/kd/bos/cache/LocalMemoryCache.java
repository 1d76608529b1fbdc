package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host platform's local memory cache: entries expire after the configured
 * timeout, and the oldest go once there are more than the maximum.
 */
public class LocalMemoryCache {

  private final CacheConfigInfo config;
  private final Map<String, Object[]> entries;

  LocalMemoryCache(CacheConfigInfo config) {
    this.config = config;
    this.entries = new LinkedHashMap<String, Object[]>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
        return size() > config.maxItemSize;
      }
    };
  }

  private long expiry() {
    return config.timeout > 0 ? System.currentTimeMillis() + config.timeout * 1000L : Long.MAX_VALUE;
  }

  public synchronized void put(String key, Object value) {
    entries.put(key, new Object[] {value, expiry()});
  }

  public synchronized boolean contains(String key) {
    Object[] entry = entries.get(key);
    if (entry == null) {
      return false;
    }
    if ((Long) entry[1] < System.currentTimeMillis()) {
      entries.remove(key);
      return false;
    }
    if (!config.timeToLive) {
      entry[1] = expiry();
    }
    return true;
  }

  public synchronized void remove(String[] keys) {
    for (String key : keys) {
      entries.remove(key);
    }
  }
}
