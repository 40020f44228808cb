/*
 * Integration tests that start the full Spring context against a RabbitMQ broker. They send JSON
 * messages with key and payload fields to outbox.example. Then they wait for the consumer's log
 * line in the captured stdout, or read the failed message from the error queue. One test builds a
 * BaseConsumer directly, without the broker, to check the order in which the hooks run.
 */
package br.com.ralronex.outbox.example;

import static br.com.ralronex.outbox.example.ExampleApplication.ERROR_QUEUE;
import static br.com.ralronex.outbox.example.ExampleApplication.QUEUE;
import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.outbox.consumer.BaseConsumer;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.example.ExampleApplication.ExamplePayload;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

  /**
   * Builds the message bodies and also serves as the consumer's mapper in the hook test.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Autowired
  private RabbitTemplate rabbitTemplate;
  @Autowired
  private AmqpAdmin amqpAdmin;

  /**
   * Body is {"key":key,"payload":payload}; payload is a string that holds JSON, not a nested
   * object, which matches OutboxEvent's two String fields.
   */
  private static Message event(String key, String payload) throws Exception {
    return new Message(MAPPER.writeValueAsBytes(MAPPER.createObjectNode().put("key", key).put("payload", payload)));
  }

  /**
   * Polls the output up to 100 times at 100 ms, about 10 s in all; the final assertion fails with
   * the output shown if the text never appears.
   */
  private static void awaitLog(CapturedOutput output, String text) throws InterruptedException {
    for (int i = 0; i < 100 && !output.getOut().contains(text); i++) {
      Thread.sleep(100);
    }
    assertThat(output.getOut()).contains(text);
  }

  @Test
  void processesEventOfActiveTenantWithItsContext(CapturedOutput output) throws Exception {
    // The one-argument send goes through the default exchange with the queue name as routing key.
    rabbitTemplate.send(QUEUE, event("acme", "{\"name\":\"caneta\",\"amount\":3}"));
    awaitLog(output, "Processando evento acme: ExamplePayload[name=caneta, amount=3] "
        + "tenant Tenant(id=acme, ativo=true) headers {X-FORWARDED-HOST=acme}");
  }

  @Test
  void skipsUnknownAndInactiveTenantsWithoutRetry(CapturedOutput output) throws Exception {
    // nobody is not in the tenant list and initech is inactive, so the hook should reject both
    // before process runs.
    rabbitTemplate.send(QUEUE, event("nobody", "{}"));
    rabbitTemplate.send(QUEUE, event("initech", "{}"));
    // The listener takes messages in order, so this one is processed after the two above.
    rabbitTemplate.send(QUEUE, event("acme", "{\"amount\":7}"));
    awaitLog(output, "Processando evento acme: ExamplePayload[name=null, amount=7]");
    // A failure would log the message body.
    assertThat(output.getOut())
        .contains("Tenant com id [nobody] não foi encontrado", "Tenant com id [initech] não está ativo")
        .doesNotContain("Processando evento nobody", "Processando evento initech", "{\"key\":\"nobody\"",
            "{\"key\":\"initech\"");
  }

  @Test
  void firstHookReturningFalseStopsTheRestAndProcess() throws Exception {
    List<String> calls = new ArrayList<>();
    // List.add on an ArrayList returns true, so the first hook accepts, the negated second hook
    // rejects, and the third would accept.
    BaseConsumer<ExamplePayload> consumer = new BaseConsumer<ExamplePayload>(List.of(
        event -> calls.add("first"), event -> !calls.add("second"), event -> calls.add("third")), MAPPER) {
      @Override
      public void process(OutboxEvent outboxEvent, ExamplePayload payload) {
        calls.add("process");
      }
    };
    // Invoked directly, so the hooks and process run on this thread and no broker is involved.
    consumer.handler(event("acme", "{}"));
    // Neither the third hook nor process runs once the second hook returns false.
    assertThat(calls).containsExactly("first", "second");
  }

  @Test
  void failedMessageIsRetriedThreeTimesThenSentToGlobalError() throws Exception {
    // Purged first so that receive returns this test's message and not one left by an earlier run.
    amqpAdmin.purgeQueue(ERROR_QUEUE);
    // The payload "not json" cannot be read as ExamplePayload, so every delivery fails.
    rabbitTemplate.send(QUEUE, event("acme", "not json"));
    // Waits up to 30 s; receive returns null if nothing arrives, and the assertion below then
    // fails.
    Message failed = rabbitTemplate.receive(ERROR_QUEUE, 30_000);
    // Expects three deliveries before giving up, the spring.application.name value, the source
    // queue and the error details as headers.
    assertThat(failed.getMessageProperties().getHeaders())
        .containsEntry("x-delivery-count", 3)
        .containsEntry("x-application", "outbox-example")
        .containsEntry("x-original-queue", QUEUE)
        .containsKeys("x-error", "x-exception-stacktrace");
  }
}
