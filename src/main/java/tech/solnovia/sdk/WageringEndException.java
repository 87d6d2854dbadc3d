/*
 * Declares an unchecked exception built with no message or cause.
 */
package tech.solnovia.sdk;

public final class WageringEndException extends RuntimeException {}
