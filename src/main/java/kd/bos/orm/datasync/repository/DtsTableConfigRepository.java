/*
 * Declares the reads and writes on T_DTS_TABLE_CONFIG header rows and their
 * T_DTS_TABLE_CONFIG_ENTRY detail rows: relation tables and fields per entity, header counts and
 * the entity appid.
 */
package kd.bos.orm.datasync.repository;

import java.util.Set;

import kd.bos.orm.datasync.agent.TableInfo;
import kd.bos.orm.datasync.repository.impl.DtsTableConfigRepositoryImpl;

/**
 * T_DTS_TABLE_CONFIG、T_DTS_TABLE_CONFIG_ENTRY相关的数据操作。
 */
public interface DtsTableConfigRepository {

    /**
     * Returns the one shared implementation instance held in a static field.
     */
    static DtsTableConfigRepository get() {
        return DtsTableConfigRepositoryImpl.instance;
    }

    void deleteDefaultTablesConfig(final String entityNumber);

    Set<TableInfo> getRelationTableConfig(String entityNumber, final String configType);

    Set<TableInfo> getRelationTableConfig();

    void insertDefaultTablesConfig(final Set<TableInfo> customTableInfoSet, final String entityNumber,
            final Set<TableInfo> tableSet);

    long countRelationTableConfig(String entityNumber);

    public String getAppidFromTableConfig(String entityNumber);

    void updateAppidToTablesConfig(String entityNumber, String appid);
}
