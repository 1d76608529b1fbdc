package kd.bos.tenant.listener;

/** Stand-in of the host platform's listener of tenant and account events. */
public interface TenantListener {

  void onTenantAccountsAdded(TenantListenerInfo info);

  void onTenantAccountsRemoved(TenantListenerInfo info);

  void onTenantChanged(TenantListenerInfo info);
}
