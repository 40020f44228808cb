/*
 * Routes failed listener deliveries: a failure is republished to the queue it came from with an
 * incremented x-delivery-count header until that count reaches 3, and then it goes to the
 * GLOBAL:ERROR exchange with diagnostic headers and is logged. The retry count lives only in the
 * message header, so no state is shared between failures. Tracing the count: absent becomes 0 and
 * is resent as 1, then 2, then 3, and a failure at 3 is diverted, so a message gets at most four
 * deliveries.
 */
package br.com.ralronex.outbox.config;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;

@Slf4j
@RequiredArgsConstructor
public class ErrorHandlerConfig implements RabbitListenerErrorHandler {

  /**
   * Header name used both to read the current attempt count and to write the next one.
   */
  public static final String X_DELIVERY_COUNT = "x-delivery-count";
  private final RabbitTemplate rabbitTemplate;
  private final String applicationName;

  @Override
  public Object handleError(
      Message amqpMessage,
      org.springframework.messaging.Message<?> msg,
      ListenerExecutionFailedException exception) {
    String consumerQueue = amqpMessage.getMessageProperties().getConsumerQueue();
    // A message that has never been retried has no header, so it counts as attempt 0.
    int deliveryCount = (Integer) Optional.ofNullable(amqpMessage.getMessageProperties().getHeader(X_DELIVERY_COUNT)).orElse(0);
    if (deliveryCount < 3) {
      // republish to the same queue for another attempt
      rabbitTemplate.convertAndSend(
          consumerQueue,
          amqpMessage,
          message -> {
            message
                .getMessageProperties()
                // Number of deliveries of this message.
                .setHeader(X_DELIVERY_COUNT, deliveryCount + 1);
            return message;
          });
    } else {
      sendToErrorQueue(amqpMessage, exception, consumerQueue);
    }
    // Returning null instead of rethrowing ends handling of this failed delivery without sending a
    // reply.
    return null;
  }

  private void sendToErrorQueue(Message amqpMessage, ListenerExecutionFailedException exception, String consumerQueue) {
    rabbitTemplate.convertAndSend(
        "GLOBAL:ERROR",
        "",
        amqpMessage,
        message -> {
          message.getMessageProperties().setHeader("x-application", applicationName);
          // The cause is read rather than the wrapper, because the wrapper only reports that the
          // listener failed, while the cause holds the real error.
          message.getMessageProperties().setHeader("x-error", exception.getCause().getMessage());
          message
              .getMessageProperties()
              .setHeader("x-exception-stacktrace", exception.getCause().getStackTrace());
          message.getMessageProperties().setHeader("x-original-queue", consumerQueue);
          return message;
        });
    log.error("Consumo da fila {} falhou...", consumerQueue, exception.getCause());
  }
}
