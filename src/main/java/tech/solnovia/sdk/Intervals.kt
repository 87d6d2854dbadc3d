/*
 * Supplies the SDK's timing intervals. Each one uses a base of 10 seconds in frequent mode or 60
 * seconds otherwise, chosen from the last reported check delay.
 */
package tech.solnovia.sdk

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.times
import tech.solnovia.AtomicReference

internal class Intervals {
    companion object {
        private fun minuteOrLesser(): Long = if (frequentChecksEnabled.value) 10L else 60L
        /**
         * Starts in frequent mode, so intervals are 10 seconds until actualize is called.
         */
        private val frequentChecksEnabled = AtomicReference(true)
        private const val CHECK_DELAY_LIMIT = 240L
        val actionIntervalAsSeconds: Long get() = minuteOrLesser()
        val gaugeIntervalAsSeconds: Long get() = minuteOrLesser()
        val metricSend: Duration get() = minuteOrLesser().seconds
        val collectInterval: Duration get() = minuteOrLesser().seconds
        /**
         * Twice the collect interval, which gives 20 seconds in frequent mode and 120 seconds
         * otherwise.
         */
        val resendInterval: Duration get() = 2 * collectInterval
        val ping: Duration get() = minuteOrLesser().seconds

        /**
         * A delay of 239 keeps frequent mode, while 240 or more moves every interval to 60
         * seconds.
         */
        fun actualize(checkDelay: Int) {
            frequentChecksEnabled.value = checkDelay < CHECK_DELAY_LIMIT
        }
    }
}
