/*
 * Marker type that the JSON payload records of consumers implement.
 */
package br.com.ralronex.outbox.domain;

public interface Payload {
}
