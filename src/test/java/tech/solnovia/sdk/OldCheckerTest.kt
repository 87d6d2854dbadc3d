/*
 * Tests OldChecker's scheduling with fakes that append each call to events, record each check's
 * time by type and hand out queued answers; log lines come from captured standard output. Each
 * test queues answers, starts wagering or logs in, and launches the action loop. It then waits on
 * events or the log, and the loop is stopped after every test. The assertions fix the call order,
 * how far ahead the next check and the timeouts are set, and how send moves the state.
 */
package tech.solnovia.sdk

import java.util.Collections
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckRequestType.INTERVAL
import tech.solnovia.sdk.CheckResponseStatus.ALLOWED
import tech.solnovia.sdk.CheckResponseStatus.DENIED

class OldCheckerTest {
    @get:Rule
    val stdout = Stdout()

    /**
     * Synchronized because the fakes are called from the checker's coroutines while the test
     * thread reads them.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val checkTimes = Collections.synchronizedMap(mutableMapOf<CheckRequestType, Long>())
    private val answers = Collections.synchronizedList(mutableListOf<CheckResult>())
    /**
     * Gives State a value before any check; each non-null answer replaces it.
     */
    private var lastResult = CheckResult(ALLOWED, INTERVAL, 60)
    private var currentState = SdkState.WAGERING_CONNECTING
    private var wagering = true
    private var dataIsFresh = true
    private var sendFails = false
    private val session = object : Session {
        override val isActive = true
    }

    private val checker = OldChecker(
        object : Environment {
            override val collectedData = object : CollectedData {
                override fun isUpdatedDuring(period: Duration) = dataIsFresh
            }

            override fun update() {
                events += "collect"
            }
        },
        object : Sender {
            override val readyForSend = true

            override suspend fun send(session: Session) {
                events += "send"
                if (sendFails) throw IllegalStateException("offline")
            }
        },
        object : State {
            override val lastCheckResult get() = lastResult
            override val sdkState get() = currentState
            // Follows wagering, so the login tests can report that no wagering is active.
            override val isActive get() = wagering
            override val isLoggedIn = true

            override fun update(newState: SdkState) {
                currentState = newState
            }
        },
        object : Checker {
            override suspend fun check(
                session: Session,
                type: CheckRequestType,
                isRestoreCheck: Boolean,
                verifyDataSync: suspend (Session) -> Unit
            ): CheckResult? {
                // A later check of the same type overwrites the earlier time.
                checkTimes[type] = System.nanoTime()
                events += "check $type"
                // An empty queue gives null, and lastResult then keeps the previous answer.
                return answers.removeFirstOrNull()?.also { lastResult = it }
            }
        },
        object : ObservedTime {
            override fun updateObservedTime() {}
        },
        object : Pinger {
            override suspend fun doPing(session: Session): Boolean {
                events += "ping"
                return true
            }
        },
        { events += "metrics" },
        {}
    )

    @After
    fun stop() = checker.stopActionExecution()

    /**
     * Answers are queued before the start, so the first check already finds them.
     */
    private fun startWagering(vararg results: CheckResult) {
        answers += results
        checker.wageringStart(session)
        checker.launchActionExecution(true, {}, {})
    }

    /**
     * Waits for the first wait line in the log and takes the seconds from job #1's line.
     */
    private fun firstWaitSeconds(): Int {
        stdout.waitFor { it.contains("Waiting in job") }
        return Regex("Waiting in job #1 for (\\d+) secs").find(stdout.text)!!.groupValues[1].toInt()
    }

    @Test
    fun allowedChecksScheduleTheNextAndAReachablePingForcesACheck() {
        // WAGERING_START gets (ALLOWED, 4), and the INTERVAL check then gets (ALLOWED, 600); the
        // following reachable ping leads to collect, metrics and FORCE_CHANGE_IP, which takes the
        // third answer.
        startWagering(
            CheckResult(ALLOWED, INTERVAL, 4),
            CheckResult(ALLOWED, INTERVAL, 600),
            CheckResult(ALLOWED, INTERVAL, 600)
        )
        stdout.waitFor { events.contains("check FORCE_CHANGE_IP") }
        assertEquals(
            listOf(
                "ping", "check WAGERING_START", "check INTERVAL",
                "ping", "collect", "metrics", "check FORCE_CHANGE_IP"
            ),
            events
        )
        // Nanoseconds to seconds; the assertion message carries the measured value.
        val secondsToInterval = (checkTimes[INTERVAL]!! - checkTimes[CheckRequestType.WAGERING_START]!!) / 1e9
        assertTrue("$secondsToInterval", secondsToInterval in 1.5..3.5)
    }

    @Test
    fun notAllowedAnswerLeavesOnlyTheWageringTimeout() {
        // After a DENIED answer no further check is set, so the first wait is the 900 s wagering
        // timeout, allowing up to two seconds already elapsed.
        startWagering(CheckResult(DENIED, INTERVAL, 4))
        assertTrue(firstWaitSeconds() in 898..900)
    }

    @Test
    fun nullAnswerSchedulesNoFurtherCheck() {
        // With nothing queued, WAGERING_START gets null; the first wait is then 8 to 9 s, and no
        // INTERVAL check is scheduled.
        startWagering()
        assertTrue(firstWaitSeconds() in 8..9)
        assertFalse(stdout.text.contains("intervalCheck(INTERVAL)"))
    }

    @Test
    fun loginArmsTheLogoutTimeoutAndStopEndsTheLoop() {
        // Not wagering but logged in, so login arms the 1800 s logout timeout.
        wagering = false
        checker.login()
        checker.launchActionExecution(true, {}, {})
        assertTrue(firstWaitSeconds() in 1798..1800)
        checker.stopActionExecution()
        // Stopping cancels job #1, which the log then reports.
        stdout.waitFor { it.contains("Canceled job #1") }
    }

    @Test
    fun wageringEndWhileLoggedInArmsTheLogoutTimeout() {
        wagering = false
        // wageringEnd with isLoggedIn true arms the same 1800 s timeout.
        checker.wageringEnd()
        checker.launchActionExecution(true, {}, {})
        assertTrue(firstWaitSeconds() in 1798..1800)
    }

    @Test
    fun sendCollectsStaleDataFirstAndRecordsTheOutcome() = runBlocking {
        // With stale data send collects first; success turns WAGERING_CONNECTING into WAGERING,
        // and a thrown send gives LOGGED_ERROR without the exception escaping send.
        dataIsFresh = false
        checker.send(session)
        assertEquals(listOf("collect", "send"), events)
        assertEquals(SdkState.WAGERING, currentState)
        sendFails = true
        checker.send(session)
        assertEquals(SdkState.LOGGED_ERROR, currentState)
    }
}
