/*
 * Common sealed base for the SDK's internal runtime exceptions, each carrying a message.
 */
package tech.solnovia.sdk

internal sealed class BaseException(message: String) : RuntimeException(message)
