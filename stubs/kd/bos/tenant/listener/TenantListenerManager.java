package kd.bos.tenant.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in of the host platform's tenant listener registry: the host calls the registered
 * listeners, in ascending order, for each tenant event.
 */
public class TenantListenerManager {

  private static final List<Object[]> listeners = new ArrayList<>();

  public static synchronized void addTenantListener(TenantListener listener, int order) {
    listeners.add(new Object[] {listener, order});
    listeners.sort(Comparator.comparingInt(l -> (Integer) l[1]));
  }

  /** The host's side: e.g. fire(TenantListener::onTenantChanged, info). */
  public static void fire(BiConsumer<TenantListener, TenantListenerInfo> event, TenantListenerInfo info) {
    List<Object[]> ordered;
    synchronized (TenantListenerManager.class) {
      ordered = new ArrayList<>(listeners);
    }
    for (Object[] l : ordered) {
      event.accept((TenantListener) l[0], info);
    }
  }
}
