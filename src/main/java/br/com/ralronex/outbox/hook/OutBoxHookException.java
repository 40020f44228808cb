/*
 * Checked exception that an outbox before-process hook may throw.
 */
package br.com.ralronex.outbox.hook;

public class OutBoxHookException extends Exception {
}
