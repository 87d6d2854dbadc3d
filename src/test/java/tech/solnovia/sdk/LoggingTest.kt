/*
 * Checks that OldChecker's logger writes through Bugfender, tagged with the class name, by reading
 * captured standard output.
 */
package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class LoggingTest {
    @get:Rule
    val stdout = Stdout()

    @Test
    fun sdkLogLinesReachBugfenderByLevel() {
        OldChecker.logger.i { "info" }
        OldChecker.logger.w { "warn" }
        OldChecker.logger.e(IllegalStateException("boom")) { "error" }
        // Info comes out at level D, and the error line is followed by the exception's text on its
        // own line.
        assertEquals(
            listOf(
                "Bugfender D/OldChecker: info",
                "Bugfender W/OldChecker: warn",
                "Bugfender E/OldChecker: error",
                "java.lang.IllegalStateException: boom"
            ),
            stdout.text.lines().filter { it.isNotEmpty() }
        )
    }
}
