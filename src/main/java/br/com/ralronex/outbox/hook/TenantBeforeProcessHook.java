/*
 * Before an outbox event is processed, finds the tenant named by the event key and loads it into
 * thread-bound context. Processing is skipped when the tenant is missing or inactive. On success,
 * the tenant id is also exposed as an X-FORWARDED-HOST header for later code on the same thread.
 */
package br.com.ralronex.outbox.hook;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.context.HeaderContextHolder;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.domain.OutboxEvent;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class TenantBeforeProcessHook implements OutBoxBeforeProcessHook {

  private final TenantClient tenantClient;

  @Override
  public boolean process(OutboxEvent event) throws OutBoxHookException {
    // Clearing first means a tenant left on this thread by an earlier message never carries over
    // when this one is rejected.
    TenantContextHolder.resetTenant();
    // The event key is taken to be the tenant id.
    String tenantId = event.getKey();
    log.debug("Recebendo mensagem para o tenant [{}]", tenantId);
    Optional<Tenant> tenant = tenantClient.getTenant(tenantId);
    if (!tenant.isPresent()) {
      log.warn("Tenant com id [{}] não foi encontrado", tenantId);
      return false;
    }
    Tenant tenantValue = tenant.get();
    if (!tenantValue.isAtivo()) {
      log.warn("Tenant com id [{}] não está ativo. A mensagem será ignorada",
          tenantId);
      return false;
    }
    Map<String, String> headerValues = Collections.singletonMap("X-FORWARDED-HOST",
        tenantValue.getId());
    HeaderContextHolder.setHeaders(headerValues);
    // Nothing here clears this context after processing, so the reset at the start of the next
    // call is what replaces it.
    TenantContextHolder.setTenant(tenantValue);
    log.debug("O tenant [{}] foi resolvido com sucesso", tenantId);
    return true;
  }
}
