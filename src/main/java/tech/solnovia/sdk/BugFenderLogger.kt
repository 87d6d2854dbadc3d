package tech.solnovia.sdk

import x2.a_2
import y1.h_2
import y1.p_2

internal class BugFenderLogger : h_2() {
    /**
     * Only Warn and Error get their own calls; the other four severities share one.
     */
    override fun log(severity: p_2, message: String, tag: String, e: Throwable?) {
        // A throwable is appended on a new line; with none, the message is unchanged.
        val actualMessage = message + (e?.let { "\n$it" } ?: "")

        when (severity) {
            p_2.Verbose -> a_2.a(tag, actualMessage)
            p_2.Debug -> a_2.a(tag, actualMessage)
            p_2.Info -> a_2.a(tag, actualMessage)
            p_2.Warn -> a_2.m(tag, actualMessage)
            p_2.Error -> a_2.b(tag, actualMessage)
            p_2.Assert -> a_2.a(tag, actualMessage)
        }
    }
}
