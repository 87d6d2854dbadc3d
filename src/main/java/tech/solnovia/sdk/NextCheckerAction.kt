/*
 * Holds a named suspend action together with the time it should be called.
 */
package tech.solnovia.sdk

import kotlin.time.Duration

internal class NextCheckerAction(
    val name: String,
    val callTime: Duration,
    val callAction: suspend () -> Unit
)
