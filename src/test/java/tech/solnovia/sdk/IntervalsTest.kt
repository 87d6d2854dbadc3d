/*
 * Checks that Intervals moves from 10 s collection and 20 s resend below a check delay of 240 to a
 * 60 s ping and 120 s resend from 240 on. Intervals is shared global state, so each test ends by
 * actualizing with 0.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.seconds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class IntervalsTest {
    @After
    fun frequentAgain() = Intervals.actualize(0)

    @Test
    fun minuteIntervalsFrom240On() {
        Intervals.actualize(239)
        assertEquals(10.seconds, Intervals.collectInterval)
        assertEquals(20.seconds, Intervals.resendInterval)
        Intervals.actualize(240)
        assertEquals(60.seconds, Intervals.ping)
        assertEquals(120.seconds, Intervals.resendInterval)
    }
}
