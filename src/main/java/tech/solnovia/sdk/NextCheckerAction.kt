package tech.solnovia.sdk

import gc.b_2

/**
 * callAction is suspend, so it can only run inside a coroutine.
 */
internal class NextCheckerAction(
    val name: String,
    val callTime: b_2,
    val callAction: suspend () -> Unit
)
