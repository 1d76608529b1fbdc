package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/** Stand-in of the host platform's tenant event: the tenant and the accounts it concerns. */
public class TenantListenerInfo {

  private final String tenantnumber;
  private final List<Account> accountList;

  public TenantListenerInfo(String tenantnumber, List<Account> accountList) {
    this.tenantnumber = tenantnumber;
    this.accountList = accountList;
  }

  public String getTenantnumber() {
    return tenantnumber;
  }

  public List<Account> getAccountList() {
    return accountList;
  }
}
