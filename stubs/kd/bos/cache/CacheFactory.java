package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the host platform's cache factory: one local cache per region and type. */
public class CacheFactory {

  private static final CacheFactory common = new CacheFactory();

  private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

  public static CacheFactory getCommonCacheFactory() {
    return common;
  }

  public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
    return caches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
  }
}
