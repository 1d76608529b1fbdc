/*
 * Walks an entity's table tree depth-first from the main table, turning each table into a
 * TableInfo and gathering all of them in one set. Each recursive call passes the current table as
 * the parent and the level plus one, so a child's relation field is always its parent's primary
 * key. configtype is never set here.
 */
package kd.bos.orm.datasync.agent;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.EntityMetadata;
import kd.bos.dataentity.utils.DataCacheReader;

/**
 * Collects an entity's tables from its metadata: the main table at level 1, its entries at level 2
 * and their sub-entries at level 3, each related to its parent by the parent's primary key.
 */
public class CollectEntityTableUtil {

    /**
     * The entity's tables; an empty set when the entity has no metadata.
     */
    public static Set<TableInfo> collectEntityTables(String entityNumber) {
        Set<TableInfo> tables = new HashSet<>(8);
        EntityMetadata metadata = DataCacheReader.get().getEntityMetadata(entityNumber);
        if (metadata != null) {
            // A null parent marks the root, which is given level 1.
            collect(entityNumber, metadata.getMainTable(), null, 1, tables);
        }
        return tables;
    }

    private static void collect(String entityNumber, EntityMetadata.Table table, EntityMetadata.Table parent,
            int level, Set<TableInfo> tables) {
        TableInfo info = new TableInfo();
        info.setEntityNumber(entityNumber);
        info.setName(table.getKey());
        info.setTableName(table.getTableName());
        info.setPrimaryKey(table.getPrimaryKey());
        info.setLevel(level);
        if (parent == null) {
            // The main table relates to itself by its own primary key.
            info.setRelationField(table.getPrimaryKey());
        } else {
            // For the fixture tree t_x(fid) > t_x_e(fentryid) > t_x_s(fdetailid), the sub-entry
            // gets relation field fentryid, parent table t_x_e and level 3.
            info.setRelationField(parent.getPrimaryKey());
            info.setParenttable(parent.getTableName());
            info.setParentfield(parent.getPrimaryKey());
        }
        // The shown TableInfo does not override equals, so the HashSet compares by identity and
        // keeps every added instance.
        tables.add(info);
        for (EntityMetadata.Table child : table.getChildren()) {
            collect(entityNumber, child, table, level + 1, tables);
        }
    }
}
