/*
 * Forwards Kermit log entries to Bugfender and maps each Kermit severity to a Bugfender level.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import com.bugfender.sdk.Bugfender

internal class BugFenderLogger : LogWriter() {
    override fun log(severity: Severity, message: String, tag: String, e: Throwable?) {
        // Adds the throwable's string form on a new line; with no throwable the message is
        // unchanged.
        val actualMessage = message + (e?.let { "\n$it" } ?: "")

        // Only Warn and Error keep their own levels, and every other severity is sent as debug.
        when (severity) {
            Severity.Verbose -> Bugfender.d(tag, actualMessage)
            Severity.Debug -> Bugfender.d(tag, actualMessage)
            Severity.Info -> Bugfender.d(tag, actualMessage)
            Severity.Warn -> Bugfender.w(tag, actualMessage)
            Severity.Error -> Bugfender.e(tag, actualMessage)
            Severity.Assert -> Bugfender.d(tag, actualMessage)
        }
    }
}
