// Stand-in for the multitenant library's holder of the current thread's tenant.
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

public class TenantContextHolder {

  private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

  public static Tenant getTenant() {
    return TENANT.get();
  }

  public static void setTenant(Tenant tenant) {
    TENANT.set(tenant);
  }

  public static void resetTenant() {
    TENANT.remove();
  }
}
