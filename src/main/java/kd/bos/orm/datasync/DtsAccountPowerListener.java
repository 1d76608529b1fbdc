/*
 * The account power test expects exactly one enable when an account turns on and one disable when
 * it turns off.
 */
package kd.bos.orm.datasync;

import kd.bos.dc.api.model.Account;

/** Told by DtsAccountPower when an account's data sync is switched on or off. */
public interface DtsAccountPowerListener {

  void enable(Account account);

  void disable(Account account);
}
