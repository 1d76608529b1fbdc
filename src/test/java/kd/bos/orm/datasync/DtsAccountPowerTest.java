/*
 * Tests the account switch driven by tenant events, the system properties that override it, and
 * queue naming. Events are fired through TenantListenerManager with a single account. The
 * recording listener logs each call in a static list that all tests share, so assertions filter
 * that list down to the test's own account.
 */
package kd.bos.orm.datasync;

import static kd.bos.orm.datasync.DtsFixtures.newAccount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;

import org.junit.jupiter.api.Test;

class DtsAccountPowerTest {

  /**
   * Static, so entries persist across tests; each entry ends with the account id so it can be
   * filtered.
   */
  private static final List<String> calls = new CopyOnWriteArrayList<>();

  static class RecordingListener implements DtsAccountPowerListener {
    @Override
    public void enable(Account account) {
      calls.add("enable " + account.getAccountId());
    }

    @Override
    public void disable(Account account) {
      calls.add("disable " + account.getAccountId());
    }
  }

  /**
   * Wraps one account and its dts flag into a tenant event and passes it to the given callback,
   * for example onTenantAccountsAdded.
   */
  private static void fire(BiConsumer<TenantListener, TenantListenerInfo> event, String accountId, boolean dtsEnable) {
    TenantListenerManager.fire(event,
        new TenantListenerInfo("tenant", List.of(new Account("tenant", accountId, dtsEnable))));
  }

  @Test
  void tenantEventsSetTheRequestAccountAndNotifyChangesOnly() {
    DtsAccountPower.registerListener(new RecordingListener());
    String acc = newAccount();
    // The fresh account has had no event yet, so it reads as off.
    assertFalse(DtsAccountPower.isAccountDtsEnable());

    fire(TenantListener::onTenantAccountsAdded, acc, true);
    assertTrue(DtsAccountPower.isAccountDtsEnable());
    // A second on event for an account that is already on must not call enable again.
    fire(TenantListener::onTenantChanged, acc, true);
    assertEquals(List.of("enable " + acc), calls.stream().filter(c -> c.endsWith(" " + acc)).toList());

    // Switching off adds one disable after the earlier enable, in that order.
    fire(TenantListener::onTenantChanged, acc, false);
    assertFalse(DtsAccountPower.isAccountDtsEnable());
    assertEquals(List.of("enable " + acc, "disable " + acc),
        calls.stream().filter(c -> c.endsWith(" " + acc)).toList());
  }

  @Test
  void systemSwitchesOverrideTheAccounts() {
    fire(TenantListener::onTenantAccountsAdded, newAccount(), true);
    // DTS_SYNC_ENABLE set to false turns sync off even for an account that an event switched on.
    System.setProperty(Constant.DTS_SYNC_ENABLE, "false");
    try {
      assertFalse(DtsAccountPower.isAccountDtsEnable());
    } finally {
      // Clearing the property in finally leaves the default for the tests that run after this one.
      System.clearProperty(Constant.DTS_SYNC_ENABLE);
    }

    // The new account has had no event and is off by itself; DTS_SYNC_ALLACCOUNT set to true turns
    // it on anyway.
    newAccount();
    System.setProperty(Constant.DTS_SYNC_ALLACCOUNT, "true");
    try {
      assertTrue(DtsAccountPower.isAccountDtsEnable());
      // With no request context, even the all-account switch gives false.
      RequestContext.remove();
      assertFalse(DtsAccountPower.isAccountDtsEnable());
    } finally {
      System.clearProperty(Constant.DTS_SYNC_ALLACCOUNT);
    }
  }

  @Test
  void queueNamesFollowTheShortNameSwitch() {
    // By default the name gets the kd.bos.service.dts. prefix; dts.short.queue.name set to true
    // returns the bare name.
    assertEquals("kd.bos.service.dts.sync_data_queue", DtsQueueNameUtils.getQueueName("sync_data_queue"));
    System.setProperty("dts.short.queue.name", "true");
    try {
      assertEquals("sync_data_queue", DtsQueueNameUtils.getQueueName("sync_data_queue"));
    } finally {
      System.clearProperty("dts.short.queue.name");
    }
  }
}
