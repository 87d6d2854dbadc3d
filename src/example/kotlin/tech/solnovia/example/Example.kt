/*
 * Runs each SDK job once under Robolectric and prints what it gave. It covers interval sizing for
 * two check delays, the configuration file written under a temporary home, and the cell
 * repository's append, age-based delete and full delete on an in-memory Room database. It then
 * makes one SafetyNet request and runs a short OldChecker session fed by two queued answers. The
 * steps run in order inside one blocking coroutine. The session comes last because it starts
 * background work that is stopped only after a three-second sleep.
 */
package tech.solnovia.example

import androidx.room.Room
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.solnovia.data.CellRepository
import tech.solnovia.db.SolnoviaDatabase
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.sdk.*

/**
 * The README's example: it plays the rest of the SDK, the caller of these classes, hosted by
 * Robolectric, and runs each job once on small inputs, printing what each gave. The SDK's own log
 * lines show as "Bugfender ..." lines, printed by the Bugfender stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        // Intervals keeps the values of the last actualize call, so each print reads the delay
        // just set; 300 lies above the 240 at which IntervalsTest sees the intervals switch, and
        // 30 lies below it.
        Intervals.actualize(300)
        println("check delay 300: collect every ${Intervals.collectInterval}")
        Intervals.actualize(30)
        println("check delay 30: collect every ${Intervals.collectInterval}")

        // The configuration file goes under user.home, so a fresh temporary directory keeps this
        // run away from the real home; the property stays changed for the rest of the process.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        // Setting customData writes xpoint/configuration.json, which is then printed.
        FileConfigurationProvider("casino", "user-1", null).customData = "vip"
        println("configuration.json: " + File(System.getProperty("user.home"), "xpoint/configuration.json").readText())

        val app = RuntimeEnvironment.getApplication()
        val database = Room.inMemoryDatabaseBuilder(app, SolnoviaDatabase::class.java).build()
        val cells = CellRepository(database.cellDataDao())
        val now = System.currentTimeMillis()
        // cid 1 is seen now and cid 2 one hour (3,600,000 ms) ago; deleteOld drops rows seen over
        // ten minutes ago, so only cid 1 is left afterwards.
        cells.append(setOf(CellItem(7, 1, -80, "LTE", now, 0, 0, "250", "01", null, null, ""),
            CellItem(7, 2, -95, "GSM", now - 3_600_000, 0, 0, "250", "02", null, null, "")))
        println("cells stored: ${cells.getItems()?.map { it.cid }}")
        cells.deleteOld()
        println("cells after deleteOld: ${cells.getItems()?.map { it.cid }}")
        // After every row is deleted, getItems gives null, so it is read with !! while rows are
        // still there.
        cells.delete(cells.getItems()!!)
        println("cells after delete: hasItems=${cells.hasItems()}")
        database.close()

        // Both suppliers give non-empty values, so the provider goes on to attest instead of
        // giving its early empty answer.
        val jws = SafetyNetStatusProvider(app, { "api-key" }, { "user-1" }).getSafetyNetStatus()
        println("SafetyNet JWS without Play services: \"$jws\"")

        runSession()
    }

    // Wires OldChecker to objects that print each call; check pops the next queued answer and
    // stores it in last, so lastCheckResult follows the answers until the queue is empty and check
    // gives null.
    private suspend fun runSession() {
        val session = object : Session {
            override val isActive = true
        }
        // Starts in a connecting state; a successful send moves it to WAGERING.
        var sdkState = SdkState.WAGERING_CONNECTING
        val answers = ArrayDeque(listOf(
            CheckResult(CheckResponseStatus.ALLOWED, CheckRequestType.INTERVAL, 4),
            CheckResult(CheckResponseStatus.DENIED, CheckRequestType.INTERVAL, 4)))
        // Gives lastCheckResult a value before any check has run.
        var last = answers.first()
        val checker = OldChecker(
            object : Environment {
                override val collectedData = object : CollectedData {
                    // Always stale, so send collects before it sends.
                    override fun isUpdatedDuring(period: Duration) = false
                }

                override fun update() = println("collect")
            },
            object : Sender {
                override val readyForSend = true

                override suspend fun send(session: Session) = println("send")
            },
            object : State {
                override val lastCheckResult get() = last
                override val sdkState get() = sdkState
                override val isActive = true
                override val isLoggedIn = true

                override fun update(newState: SdkState) {
                    sdkState = newState
                }
            },
            object : Checker {
                override suspend fun check(
                    session: Session,
                    type: CheckRequestType,
                    isRestoreCheck: Boolean,
                    verifyDataSync: suspend (Session) -> Unit
                ) = answers.removeFirstOrNull().also { println("check $type: $it"); if (it != null) last = it }
            },
            object : ObservedTime {
                override fun updateObservedTime() {}
            },
            object : Pinger {
                // A reachable ping leads to collect, metrics and a FORCE_CHANGE_IP check, as
                // OldCheckerTest shows.
                override suspend fun doPing(session: Session) = true.also { println("ping") }
            },
            { println("metrics") },
            {}
        )
        checker.send(session)
        println("state after send: $sdkState")
        checker.wageringStart(session)
        checker.launchActionExecution(true, { println("wagering ended") }, { println("logged out") })
        // Three seconds cover the WAGERING_START check and the INTERVAL check, which
        // OldCheckerTest sees 1.5 to 3.5 s later for an interval of 4.
        Thread.sleep(3_000)
        checker.stopActionExecution()
    }
}

/**
 * Runs the class through JUnit outside a test task, prints each failure's trace and exits with 0
 * only when every test passed.
 */
fun main() {
    val result = JUnitCore.runClasses(Example::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
