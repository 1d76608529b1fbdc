package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.EntityMetadata;

/** Stand-in of the host platform's metadata reader: the registered metadata of each entity. */
public class DataCacheReader {

  private static final DataCacheReader instance = new DataCacheReader();

  private final Map<String, EntityMetadata> entities = new ConcurrentHashMap<>();

  public static DataCacheReader get() {
    return instance;
  }

  /** The host's side: registers an entity's metadata under its number. */
  public void register(EntityMetadata metadata) {
    entities.put(metadata.getNumber(), metadata);
  }

  /** The entity's metadata, or null when none is registered. */
  public EntityMetadata getEntityMetadata(String entityNumber) {
    return entities.get(entityNumber);
  }

  public String getAppid(String entityNumber) {
    EntityMetadata metadata = entities.get(entityNumber);
    return metadata == null ? null : metadata.getAppId();
  }
}
