package br.com.ralronex.outbox.domain;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class OutboxEvent {

  // Tenant id of the event.
  private String key;
  // The payload as a JSON string.
  private String payload;
}
