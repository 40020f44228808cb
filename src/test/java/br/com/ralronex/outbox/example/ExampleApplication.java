/*
 * Spring Boot service that listens on the queue outbox.example. ExampleConsumer gets each message
 * through BaseConsumer, which runs the injected before-process hooks and then calls process.
 * process logs the decoded payload together with the tenant and headers that are current on the
 * thread. The tenant hook checks ids against a fixed list of tenants. Failed messages go to the
 * error handler, and the GLOBAL:ERROR exchange is bound to a local queue so that those messages
 * can be read back.
 */
package br.com.ralronex.outbox.example;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.context.HeaderContextHolder;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.config.ErrorHandlerConfig;
import br.com.ralronex.outbox.consumer.BaseConsumer;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.Payload;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.hook.TenantBeforeProcessHook;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

// Example service: consumes outbox events from the queue outbox.example.
@SpringBootApplication
public class ExampleApplication {

  public static final String QUEUE = "outbox.example";
  /**
   * Bound to the GLOBAL:ERROR fanout exchange by errorBinding, so it gets a copy of every message
   * published there.
   */
  public static final String ERROR_QUEUE = "outbox.example.error";

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  /**
   * Target type of the payload JSON; a missing field stays null or 0, as the test sees with
   * name=null.
   */
  public record ExamplePayload(String name, int amount) implements Payload {
  }

  /**
   * errorHandler refers to the bean by name, so the errorHandlerConfig bean method must keep that
   * name.
   */
  @Slf4j
  @RabbitListener(queues = QUEUE, errorHandler = "errorHandlerConfig")
  public static class ExampleConsumer extends BaseConsumer<ExamplePayload> {

    public ExampleConsumer(List<OutBoxBeforeProcessHook> beforeHooks, ObjectMapper objectMapper) {
      super(beforeHooks, objectMapper);
    }

    @Override
    public void process(OutboxEvent outboxEvent, ExamplePayload payload) {
      // Runs only after every hook accepted the event; the test expects the tenant and an
      // X-FORWARDED-HOST header equal to the key to be set by then.
      log.info("Processando evento {}: {} tenant {} headers {}", outboxEvent.getKey(), payload,
          TenantContextHolder.getTenant(), HeaderContextHolder.getHeaders());
    }
  }

  @Bean
  ErrorHandlerConfig errorHandlerConfig(RabbitTemplate rabbitTemplate,
      @Value("${spring.application.name}") String applicationName) {
    // applicationName is copied into failed messages, which the test checks as x-application.
    return new ErrorHandlerConfig(rabbitTemplate, applicationName);
  }

  @Bean
  TenantBeforeProcessHook tenantBeforeProcessHook() {
    // acme and globex are active, initech is inactive, and any other id, such as nobody, is
    // unknown.
    return new TenantBeforeProcessHook(new TenantClient(List.of(
        new Tenant("acme", true), new Tenant("globex", true), new Tenant("initech", false))));
  }

  /**
   * Spring injects every OutBoxBeforeProcessHook bean in the context, including
   * tenantBeforeProcessHook.
   */
  @Bean
  ExampleConsumer exampleConsumer(List<OutBoxBeforeProcessHook> beforeHooks) {
    return new ExampleConsumer(beforeHooks, new ObjectMapper());
  }

  @Bean
  Queue queue() {
    return new Queue(QUEUE);
  }

  // ErrorHandlerConfig publishes to GLOBAL:ERROR with routing key "".
  @Bean
  FanoutExchange errorExchange() {
    return new FanoutExchange("GLOBAL:ERROR");
  }

  @Bean
  Queue errorQueue() {
    return new Queue(ERROR_QUEUE);
  }

  @Bean
  Binding errorBinding() {
    // Inside a proxied configuration class, these calls return the singleton queue and exchange
    // beans rather than new instances.
    return BindingBuilder.bind(errorQueue()).to(errorExchange());
  }
}
