/*
 * Keeps a per-account replication flag under the key "tenantId#accountId" and tells registered
 * listeners when an account's flag turns on or off. The static block registers a tenant listener
 * that feeds account add and change events into the cache. For each account, listeners are
 * notified first, by comparing the incoming flag with the cached one, and only then is the new
 * flag stored. isAccountDtsEnable answers from this cache for the current request's account.
 */
package kd.bos.orm.datasync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dts账号权限初始化和通知逻辑
 *
 */
@SdkPublic
public class DtsAccountPower {
  private static final Logger logger = LoggerFactory.getLogger(DtsAccountPower.class);
  /**
   * Accounts never recorded here read as disabled.
   */
  private static final Map<String, Boolean> accountDtsPower = new ConcurrentHashMap<>(8);

  /**
   * Keyed by the listener's class name, so at most one listener per class is kept.
   */
  private static final Map<String, DtsAccountPowerListener> listeners = new ConcurrentHashMap<>(1);

  static {
    TenantListenerManager.addTenantListener(
        new TenantListener() {

          @Override
          public void onTenantAccountsRemoved(TenantListenerInfo info) {
            // 删除了就删除了, 不操作
          }

          @Override
          public void onTenantAccountsAdded(TenantListenerInfo info) {
            if (info.getAccountList() == null) {
              return;
            }
            logger.info("DtsAccountPower.onTenantAccountsAdded：" + info.getTenantnumber());
            for (Account account : info.getAccountList()) {
              // Notify must run before set: it compares against the previously stored flag, and
              // storing first would hide every change.
              notifyAccountDtsPower(account);
              setAccountDtsPower(account);
            }
          }

          @Override
          public void onTenantChanged(TenantListenerInfo info) {
            logger.info("DtsAccountPower.onTenantChanged：" + info.getTenantnumber());
            for (Account account : info.getAccountList()) {
              notifyAccountDtsPower(account);
              setAccountDtsPower(account);
            }
          }
        },
        1000);
  }

  @SdkInternal
  public static void registerListener(DtsAccountPowerListener listener) {
    String key = listener.getClass().getName();
    // A second instance of an already registered class is ignored until removeListener is called
    // with that class name.
    listeners.computeIfAbsent(key, k -> listener);
  }

  @SdkInternal
  public static void removeListener(String key) {
    listeners.remove(key);
  }

  public static boolean isAccountDtsEnable() {
    RequestContext rc = RequestContext.get();
    if (rc == null) {
      return false;
    }

    // The global switch counts as on when its property is unset, while the all-accounts override
    // is on only when explicitly set to true.
    if (isDtsEnable()) {
      if (isAllAccountEnable()) {
        return true;
      }

      String accountId = rc.getAccountId();
      String tenantId = rc.getTenantId();
      return accountDtsPower.getOrDefault(getAccountKey(tenantId, accountId), false);
    } else {
      return false;
    }
  }

  /**
   * Records the account's flag without notifying anyone; callers wanting listener events must call
   * notifyAccountDtsPower first.
   */
  @SdkInternal
  public static synchronized void setAccountDtsPower(Account account) {
    String accountKey = getAccountKey(account.getTenantId(), account.getAccountId());
    logger.warn(String.format("setAccountDtsPower:[%s] = %s", accountKey, account.isDtsEnable()));
    accountDtsPower.put(accountKey, account.isDtsEnable());
  }

  private static void notifyAccountDtsPower(Account account) {
    // With replication switched off globally no listener hears anything, but setAccountDtsPower
    // still records the flag.
    if (!isDtsEnable()) {
      return;
    }

    String accountKey = getAccountKey(account.getTenantId(), account.getAccountId());
    Boolean orign = accountDtsPower.get(accountKey);
    // Stored false and incoming true fires enable, stored true and incoming false fires disable,
    // and an unchanged flag fires nothing.
    if (orign != null) {
      if (!orign && account.isDtsEnable()) {
        logger.debug("DtsAccountPower account enable:" + accountKey);
        listeners.forEach((k, listener) -> listener.enable(account));
      }

      if (orign && !account.isDtsEnable()) {
        logger.debug("DtsAccountPower account disable:" + accountKey);
        listeners.forEach((k, listener) -> listener.disable(account));
      }
    } else { // 尚未记录的账号，启用时即通知
      // An unseen account fires enable only if it arrives enabled; arriving disabled fires
      // nothing.
      if (account.isDtsEnable()) {
        logger.debug("DtsAccountPower account enable for added:" + accountKey);
        listeners.forEach((k, listener) -> listener.enable(account));
      }
    }
  }

  private static String getAccountKey(String tenantId, String accountId) {
    // Tenant "t1" and account "a1" give "t1#a1".
    return tenantId + "#" + accountId;
  }

  private static boolean isDtsEnable() {
    return Boolean.parseBoolean(System.getProperty(Constant.DTS_SYNC_ENABLE, "true"));
  }

  private static boolean isAllAccountEnable() {
    return Boolean.getBoolean(Constant.DTS_SYNC_ALLACCOUNT);
  }
}
