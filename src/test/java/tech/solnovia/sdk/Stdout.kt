/*
 * A JUnit rule that swaps System.out for a print stream into a buffer before each test and
 * restores the original afterwards. text reads everything printed so far. waitFor polls text every
 * 20 ms until the predicate holds, and fails after 20 seconds with the output seen.
 */
package tech.solnovia.sdk

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.fail
import org.junit.rules.ExternalResource

/**
 * Collects standard output, where the Bugfender stand-in prints the SDK's log lines.
 */
class Stdout : ExternalResource() {
    private val buffer = ByteArrayOutputStream()
    /**
     * Taken when the rule is built, before before replaces System.out.
     */
    private val original = System.out

    val text: String get() = buffer.toString()

    override fun before() = System.setOut(PrintStream(buffer, true))

    override fun after() = System.setOut(original)

    fun waitFor(predicate: (String) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!predicate(text)) {
            if (System.currentTimeMillis() > end) fail("not seen in:\n$text")
            Thread.sleep(20)
        }
    }
}
