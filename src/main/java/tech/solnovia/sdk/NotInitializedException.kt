/*
 * An error with a fixed message, meant for a check attempted before init.
 */
package tech.solnovia.sdk

internal class NotInitializedException : BaseException("You must call init() before first check")
