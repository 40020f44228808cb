/*
 * Base for RabbitMQ consumers of outbox events. Each message body is parsed as an OutboxEvent, and
 * its string payload is parsed again into the subclass's payload type. The before-hooks then run
 * in list order, and the subclass's process method is called only if every hook returns true. Any
 * failure is logged with the raw body, then the thread waits three seconds and the exception is
 * rethrown to the listener container.
 */
package br.com.ralronex.outbox.consumer;

import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.Payload;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.hook.OutBoxHookException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Transactional
@RequiredArgsConstructor
public abstract class BaseConsumer<TPayload extends Payload> {

  private final List<OutBoxBeforeProcessHook> beforeHooks;
  protected final ObjectMapper objectMapper;
  /**
   * Resolved from the direct superclass's type argument, e.g. a subclass declared as extending
   * BaseConsumer<OrderPayload> yields OrderPayload.class, so a subclass must name a concrete
   * payload type directly.
   */
  private final Class<TPayload> payloadType =
      (Class<TPayload>)
          ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

  @RabbitHandler(isDefault = true)
  public void handler(Message message) throws IOException, OutBoxHookException, InterruptedException {
    try {
      log.debug("[R] Received message ==> " + message);
      OutboxEvent outboxEvent = objectMapper.readValue(message.getBody(), OutboxEvent.class);
      log.debug("[R] Received outboxEvent ==> " + outboxEvent);

      String payloadAsString = outboxEvent.getPayload();
      log.debug("[R] Received payloadAsString ==> " + payloadAsString);

      // The payload travels as a JSON string inside the event, so it needs a second parse into the
      // concrete type.
      TPayload payload = objectMapper.readValue(payloadAsString, payloadType);
      log.debug("[R] Received payload ==> " + payload);

      boolean hasToProcess = true;
      for (OutBoxBeforeProcessHook hook : beforeHooks) {
        log.debug("[R] Executing pre hook ==> " + hook.getClass().getSimpleName());
        // The first hook that returns false stops the remaining hooks and skips processing, and
        // the message then counts as consumed without an error.
        if (!hook.process(outboxEvent)) {
          hasToProcess = false;
          break;
        }
      }
      if (hasToProcess) {
        log.info("[R] Iniciando processamento do evento outbox ...");
        process(outboxEvent, payload);
        log.info("[R] Finalizando processamento do evento outbox ...");
      }
    } catch (Exception e) {
      log.error("Erro ao processar o evento do outbox. Message: {}", new String(message.getBody(), StandardCharsets.UTF_8), e);
      // Pausa antes de relançar a exceção
      TimeUnit.SECONDS.sleep(3);
      // Under Spring's default rules, a rethrown runtime exception rolls back the class-level
      // transaction, but a checked IOException does not.
      throw e;
    }
  }

  public abstract void process(OutboxEvent outboxEvent, TPayload payload);
}
