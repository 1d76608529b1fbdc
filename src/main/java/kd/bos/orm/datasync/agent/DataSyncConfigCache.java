/*
 * Caches each account's data sync configuration rows that are enabled and in prepare, working or
 * suspend status, grouped by entity number, and answers lookups of destination rules, full-text
 * fields and entity tables. A marker key in a shared local memory cache records that the map is
 * loaded; when the marker is missing, the next getConfig reloads the map from the database.
 * removeCache drops the marker and raises a version number, and every two minutes getConfig
 * compares its own version with SyncConfigVersion's and drops the marker when they differ.
 * Table-to-entity lookups go to RelationTablesCache, which initConfig reloads after reading the
 * rows.
 */
package kd.bos.orm.datasync.agent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DataSyncConfigItem;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.meta.DtsConfigMetaService;

public class DataSyncConfigCache {
	/**
	 * Built once in the static block and shared by all accounts; only marker keys are stored in
	 * it. If building it throws, the error is logged and the field is left unset.
	 */
	private static  LocalMemoryCache cache;
	private static  Log logger = LogFactory.getLog(DataSyncConfigCache.class);
	/**
	 * One instance per account id, created lazily by get().
	 */
	private static  Map<String,DataSyncConfigCache> instances =new ConcurrentHashMap<String,DataSyncConfigCache>(2);
	/**
	 * Interval in milliseconds (2 × 60 × 1000 = 120000) between version checks in getConfig.
	 */
	private static int hearttime = 2*60*1000;
	private SyncConfigVersion syncConfigVersion;
	/**
	 * Version this instance last saw; getConfig drops the marker when the value from
	 * syncConfigVersion differs from it.
	 */
	private AtomicLong version = new AtomicLong(0);
	private long lastUpdateTimes = 0;
	/**
	 * Entity number to its config items, one item per database row; getConfig's reload path may
	 * swap in a whole new map.
	 */
	private Map<String,List<DataSyncConfigItem>> dataSyncConfigMap = new ConcurrentHashMap<String,List<DataSyncConfigItem>>(16);
	/**
	 * Marker key, the literal prefix plus the account id (account "a1" gives "hasInitConfiga1");
	 * its presence in the cache means the map is loaded.
	 */
	private final String hasInitConfig;
	
	private String accountId;
	/**
	 * Holds one flag per marker key, created after the first successful initConfig. Its presence
	 * moves getConfig from the locked first-load path to the reload path, and its value lets only
	 * one thread reload at a time.
	 */
	private Map<String, AtomicBoolean> configChangedStatus = new ConcurrentHashMap<>(8);
	static {
		try {
			// Up to 5000 entries with a timeout of 300 and time-to-live on, so the marker can also
			// lapse and force a reload.
			CacheConfigInfo cc = new CacheConfigInfo();
			cc.setMaxItemSize(5000);
			cc.setTimeout(300);
			cc.setTimeToLive(true);
			cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("bos","dts",cc);
		}catch (Exception e) {
			logger.error(e);
		}
	}
	private DataSyncConfigCache() {
		hasInitConfig = "hasInitConfig";
	}
	
	/**
	 * Starting with the stored version and the current time means no reload is forced until the
	 * first check two minutes later.
	 */
	private DataSyncConfigCache(String accountId) {
		this.accountId = accountId;
		this.hasInitConfig = "hasInitConfig" + this.accountId;
		this.syncConfigVersion = new SyncConfigVersion();
		this.lastUpdateTimes = System.currentTimeMillis();
		this.version.set(this.syncConfigVersion.getLastVersion());
	}
	
	/**
	 * computeIfAbsent on the concurrent map creates at most one instance per account id of the
	 * current request.
	 */
	public static DataSyncConfigCache get() {
		String accountId = RequestContext.get().getAccountId();
		return instances.computeIfAbsent(accountId, v -> new DataSyncConfigCache(v));
	}
	public void initConfig() {
		initConfig(dataSyncConfigMap);
	}
	
	/**
	 * For each enabled config whose business type is enabled, asks DtsConfigMetaService to ensure
	 * default table infos exist; whenever it reports a change, this account's marker is dropped
	 * and the version raised. Runs in a new transaction; any error is logged with the SQL and
	 * rethrown.
	 */
	public void runCheckDtsConfigMetaTask() {
		StringBuilder sql = new StringBuilder();
		sql.append("select fid,fentitynumber,fbusinesstype ");
		sql.append("from t_dts_datasyncconfig where fenable='1' and fstatus in ('prepare','working','suspend') ");
		try(TXHandle h=TX.requiresNew();DtsExcludeSyncContext context = DtsExcludeSyncContext.create();){
			DB.query(DBRoute.basedata, sql.toString(), new Object[0],rs -> {
				try {
					while(rs.next()) {
						String bussinesstype = rs.getString("fbusinesstype");
						if(!BusinessTypeEnable.instance.isBusinessTypeEnable(bussinesstype)){
							continue;
						}
						String entityNumber = rs.getString("fentitynumber");
						boolean isFlush = DtsConfigMetaService.instance.ensureCollectDefaultTableInfos(entityNumber);
						if(isFlush) {
							DataSyncConfigCache.get().removeCache();
						}
					}
				} catch (SQLException e) {
					throw new KDException(e,BosErrorCode.sQL, String.format("Error:%s",e.getMessage()));
				}
				return null;
			});
		}catch (Exception exception) {
			String msg = String.format("DataSyncConfigCache.runCheckDtsConfigMetaTask:%s;  sql:%s",exception.getMessage(),sql);
			logger.error(msg,exception);
			throw exception;
		}
	}
	/**
	 * Appends one item per row to the given map under its entity number, so several rows for one
	 * entity keep their query order; rows of disabled business types are skipped. The map is not
	 * cleared here, so callers pass an empty or cleared map. After the rows, relation tables are
	 * reloaded, then the marker and status flag are set.
	 */
	public void initConfig(Map<String,List<DataSyncConfigItem>> dataSyncConfigMap) {
		String sql = "select fid,fentitynumber,fentityfields,fdestinationtype,fregion,fmappingrule,fstatus,ftables,fbusinesstype from t_dts_datasyncconfig where fenable='1'  and fstatus in ('prepare','working','suspend')";
		try(DtsExcludeSyncContext context = DtsExcludeSyncContext.create();TXHandle h=TX.requiresNew()){
			DB.query(DBRoute.basedata, sql, new Object[0],new ResultSetHandler<Map<String, DataSyncConfigItem>>() {
				@Override
				public  Map<String, DataSyncConfigItem>  handle(ResultSet rs) throws Exception {
					try {
						while(rs.next()) {
							String bussinesstype  = rs.getString("fbusinesstype");
							if(!BusinessTypeEnable.instance.isBusinessTypeEnable(bussinesstype)){
								continue;
							}
							
							DataSyncConfigItem configItem = new DataSyncConfigItem();
							DestinationTransRule rule = new DestinationTransRule();
							configItem.setDestinationRule(rule);
							configItem.setId(rs.getLong("fid"));
							configItem.setEntityNumber(rs.getString("fentitynumber"));
							configItem.setEntityfields(rs.getString("fentityfields"));
							rule.setType(DestinationType.getType(rs.getString("fdestinationtype")));
							// The region is normalized by getRegion before it is stored.
							rule.setRegion(getRegion(rs.getString("fregion")));
							rule.setMappingrule(rs.getString("fmappingrule"));
							rule.setBusinessType(bussinesstype);
							configItem.setStatus(rs.getString("fstatus"));
							String entityNumber = configItem.getEntityNumber();
							List<DataSyncConfigItem>configItems = dataSyncConfigMap.get(entityNumber);
							if(configItems == null) {
								configItems = new ArrayList<DataSyncConfigItem>(2);
								dataSyncConfigMap.put(entityNumber, configItems);
							}
							configItems.add(configItem);
						}
						RelationTablesCache.get().reloadAllRelationTables();
					} catch (SQLException e) {
						throw new KDException(e,BosErrorCode.sQL, String.format("Error:%s",e.getMessage()));
					}
					return null;
				}
				// Splits on commas, trims each part, drops blank parts and rejoins: " east, ,west
				// " becomes "east,west".
				private String getRegion(String region) {
					if(region == null) 	return null;
					String[] details =  region.split(",");
					List<String>detailSet = new ArrayList<String>();
					for(String detail : details) {
						if(detail.trim().length() > 0) {
							detailSet.add(detail.trim());
						}
					}
					return detailSet.stream().collect(Collectors.joining(","));
				}
			});
			// Set only after the query succeeds; if it throws, the marker stays absent and the
			// next lookup tries again.
			cache.put(hasInitConfig, hasInitConfig);
			// computeIfAbsent keeps an existing flag, so a flag taken by a running reload is not
			// replaced.
			configChangedStatus.computeIfAbsent(hasInitConfig, k -> new AtomicBoolean(false));
		}catch (Exception exception) {
			String msg = String.format("dtserror:%s;  sql:%s",exception.getMessage(),sql);
			logger.error(msg,exception);
			throw exception;
		}
	}
	
	/**
	 * Returns the items for an entity number, or null. First, at most once per hearttime, a
	 * changed version drops the marker. Then, if the marker is absent: before any flag exists, the
	 * instance lock is taken, the marker rechecked, and the shared map cleared and refilled in
	 * place; once a flag exists, one thread builds a fresh map and swaps it in while others read
	 * the current map.
	 */
	private  List<DataSyncConfigItem> getConfig(String entityNumber){
		long currentTimes = System.currentTimeMillis();
		if(currentTimes - lastUpdateTimes > hearttime) {
			lastUpdateTimes = currentTimes;	
			long lastVersion = -1;
			// Reads the shared version once, keeping it in lastVersion for the comparison and the
			// update.
			if(version.get() != (lastVersion=this.syncConfigVersion.getLastVersion())) {
				doRemoveCache();
				version.set(lastVersion);
			}
		}
		if(!cache.contains(hasInitConfig)) {
			AtomicBoolean isGettingConfig = configChangedStatus.get(hasInitConfig);
			if(isGettingConfig == null) {
				synchronized (this) {
					if(!cache.contains(hasInitConfig)) {
						// During an upgrade only the marker is set, so nothing is loaded and
						// lookups read the map as it stands until the marker is removed or lapses.
						if(UpgraderStatus.status.isUpgradering()) {
							cache.put(hasInitConfig, hasInitConfig);
						}else {
							dataSyncConfigMap.clear();
							initConfig();
						}
					}else {
						return  dataSyncConfigMap.get(entityNumber);
					}
				}
			}else {
				// Only the thread that turns the flag from false to true reloads; others skip and
				// return the map that is already there.
				if(isGettingConfig.compareAndSet(false, true)) {
					try {
						Map<String,List<DataSyncConfigItem>> newConfigMap = new ConcurrentHashMap<String,List<DataSyncConfigItem>>(16);
						initConfig(newConfigMap);
						// Swapped in only when fully built, so readers never see a half-filled
						// map.
						dataSyncConfigMap = newConfigMap;
					}finally {
						// Reset in finally so a failed reload does not block later ones.
						isGettingConfig.set(false);
					}
				}
			}
		} 
		return dataSyncConfigMap.get(entityNumber);
	}
	
	/**
	 * Dropping the marker makes this instance reload on its next lookup; raising both the local
	 * and the shared version keeps them equal here while other readers of the shared version see a
	 * new value on their next check.
	 */
	public void removeCache() {
		doRemoveCache();
		incVersion();
	}
	private void doRemoveCache() {
		cache.remove(new String[]{hasInitConfig});
	}
	private void incVersion() {
		// update cache version
		version.incrementAndGet();
		syncConfigVersion.incVersion();
	}

	public DestinationTransRule[] getEntitySyncDestinationType(String entityNumber) {
		return this.getDestinationType(entityNumber,false);
	}
	public DestinationTransRule[] getWorkingDestinationType(String entityNumber) {
		return this.getDestinationType(entityNumber,true);
	}
	/**
	 * Collects the rules of all items, or only of those in working status; returns an empty array,
	 * never null.
	 */
	private DestinationTransRule[] getDestinationType(String entityNumber,boolean isOnlyWorking) {
		List<DataSyncConfigItem> items = getConfig(entityNumber);
		List<DestinationTransRule> dtype = new ArrayList<DestinationTransRule>();
		if(items != null && items.size() > 0) {
			items.forEach(v -> {
				DestinationTransRule rule = v.getDestinationRule();
				if(isOnlyWorking) {
					if(ConfigureItemStatus.working == v.getStatus()) {
						dtype.add(rule);
					}
				}else {
					dtype.add(rule);
				}
			});
		}
		return dtype.toArray(new DestinationTransRule[0]);
	}
	
	/**
	 * Returns null when the table maps to no entity, otherwise the entity's rules, possibly an
	 * empty array.
	 */
	public DestinationTransRule[] getTransRuleByTableName(String tableName){
		String entityNumber = getEntityNumberByTableName(tableName);
		if(entityNumber == null) {
			return null;
		}
		return this.getEntitySyncDestinationType(entityNumber);
	}
	
	public boolean isContainBDSyncRule(String tableName) {
		DestinationTransRule[] rules = getTransRuleByTableName(tableName);
		if(rules != null) {
			for(DestinationTransRule rule : rules) {
				if(rule.getType() == DestinationType.BUSINESSDB) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * getConfig is called with the table name only to trigger a load; its result is ignored. The
	 * lookup itself uses the lower-cased name.
	 */
	public String getEntityNumberByTableName(String tableName) {
		if(tableName == null) return null;
		if(!cache.contains(hasInitConfig)) {
			this.getConfig(tableName);
		}
		return RelationTablesCache.get().getEntityNumberByTableName(tableName.toLowerCase());
	}
	/**
	 * Returns the fields of the first FULLTEXT item; the name is lower-cased first, so it only
	 * matches entity numbers stored in lower case.
	 */
	public String getFieldsByEntityName(String entityName) {
		if (entityName == null || "".equals(entityName)) {
			return null;
		}
		List<DataSyncConfigItem> dataSyncConfigItems = this.getConfig(entityName.toLowerCase());
		if(dataSyncConfigItems != null && !dataSyncConfigItems.isEmpty()){
			for(DataSyncConfigItem dataSyncConfigItem : dataSyncConfigItems){
				if(DestinationType.FULLTEXT == dataSyncConfigItem.getDestinationRule().getType())
					return dataSyncConfigItem.getEntityfields();
			}
		}
		return null;
	}

	/**
	 * Like the one-argument form, but the region must equal the stored, normalized region ignoring
	 * case, so "east,west" does not match "west,east".
	 */
	public String getFieldsByEntityName(String entityName, String region) {
		if (entityName == null || "".equals(entityName)) {
			return null;
		}
		List<DataSyncConfigItem> dataSyncConfigItems = this.getConfig(entityName.toLowerCase());
		if(dataSyncConfigItems != null && !dataSyncConfigItems.isEmpty()){
			for(DataSyncConfigItem dataSyncConfigItem : dataSyncConfigItems){
				if(DestinationType.FULLTEXT == dataSyncConfigItem.getDestinationRule().getType() && region.equalsIgnoreCase(dataSyncConfigItem.getDestinationRule().getRegion()))
					return dataSyncConfigItem.getEntityfields();
			}
		}
		return null;
	}
	
	public Set<String>getTableNamesByEntityNumber(String entityNumber){
		return RelationTablesCache.get().getTableNamesByEntityNumber(entityNumber);
	}
	public Set<TableInfo>getEntityTableInfos(String entityNumber){
		return RelationTablesCache.get().getEntityTableInfos(entityNumber);
	}
	public Set<TableInfo>getDefaultTableInfosForPlugin(String entityNumber){
		return CollectEntityTableUtil.collectEntityTables(entityNumber);
	}
	/**
	 * Entity tables are searched before relation tables, names compared ignoring case; the first
	 * match wins, and null means no match in either.
	 */
	public String getRelationField(String entityNumber,String tableName) {
		for(TableInfo info : getEntityTableInfos(entityNumber)) {
				if(info.getTableName().equalsIgnoreCase(tableName)){
					return info.getRelationField();
				}
		}

		for(TableInfo info : getRelationTableInfos(entityNumber)) {
			if(info.getTableName().equalsIgnoreCase(tableName)) {
				return info.getRelationField();
			}
		}

		return null;
	}
	public String getPrimaryField(String entityNumber,String tableName) {
		for(TableInfo info : getEntityTableInfos(entityNumber)) {
			if(info.getTableName().equalsIgnoreCase(tableName)){
				return info.getPrimaryKey();
			}
		}
		for(TableInfo info : getRelationTableInfos(entityNumber)) {
			if(info.getTableName().equalsIgnoreCase(tableName)) {
				return info.getPrimaryKey();
			}
		}

		return null;
	}

	public Set<TableInfo>getRelationTableInfos(String entityNumber){
		return RelationTablesCache.get().getRelationTableInfos(entityNumber);
	}

	/**
	 * True only when the table is among the relation tables of the entity it maps to.
	 */
	public boolean isRelationtable(String tableName){
		String entityNumber =  getEntityNumberByTableName(tableName);
		if(entityNumber != null ) {
			Set<TableInfo>tableInfos = getRelationTableInfos(entityNumber);
			for(TableInfo info:tableInfos){
				if (info.getTableName().equalsIgnoreCase(tableName)){
					return true;
				}
			}
		}
		return false;
	}
}
