package br.com.ralronex.outbox.hook;

import br.com.ralronex.outbox.domain.OutboxEvent;

public interface OutBoxBeforeProcessHook {

  // Returns false to skip the event.
  boolean process(OutboxEvent event) throws OutBoxHookException;
}
