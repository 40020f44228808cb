// Stand-in for the multitenant library's client of the tenant service: it looks the id up among
// the tenants it is given.
package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TenantClient {

  private final List<Tenant> tenants;

  public Optional<Tenant> getTenant(String id) {
    return tenants.stream().filter(tenant -> tenant.getId().equals(id)).findFirst();
  }
}
