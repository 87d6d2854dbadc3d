/*
 * Schedules a session's background work as named, timed actions in a shared map, and runs them
 * from a coroutine loop that takes whatever is due. The wageringStart, login, logout and
 * wageringEnd calls clear the map and then seed it again. Most actions re-add themselves or other
 * actions under their own name, so each name holds at most one pending action.
 * launchActionExecution starts a loop that runs due actions in a fixed priority order, sleeps
 * until the earliest remaining call time, and repeats. A job counter makes older loops exit.
 * Timeout actions throw exceptions, which runActions turns into the wagering-end or logout
 * callbacks.
 */
package tech.solnovia.sdk

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import tech.solnovia.AtomicReference
import tech.solnovia.CasMap
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckRequestType.FORCE_CHANGE_IP
import tech.solnovia.dto.CheckRequestType.INTERVAL
import tech.solnovia.dto.CheckRequestType.WAGERING_START
import tech.solnovia.newCoroutineContext
import tech.solnovia.now
import tech.solnovia.sdk.CheckResponseStatus.ALLOWED
import tech.solnovia.sdk.CheckResponseStatus.WAITING

class OldChecker(
    private val environment: Environment,
    private val sender: Sender,
    private val state: State,
    private val checker: Checker,
    private val observedTime: ObservedTime,
    private val pinger: Pinger,
    private val sentMetricsTo: suspend (Session) -> Unit,
    private val verifyDataSync: suspend (Session) -> Unit
) {
    /**
     * Parent of every launched loop, so cancelling it in stopActionExecution with JobCanceled
     * cancels all loops at once.
     */
    private val backgroundSupervisorJob = SupervisorJob()
    private val backgroundScope = CoroutineScope(newCoroutineContext("Background") + backgroundSupervisorJob)

    /**
     * These names are map keys and also the keys of the run priority in getActualActions.
     */
    object ActionNames {
        const val checkConnection = "checkConnection"
        const val collectInfo = "collectInfo"
        const val sendInfo = "sendInfo"
        const val sendMetrics = "sendMetrics"
        const val sendPing = "sendPing"
    }

    /**
     * When run, this action only throws; runActions turns the exception into the wagering-end
     * callback. It is keyed "wageringEnd", so adding it again moves the deadline instead of adding
     * a second timeout.
     */
    private val wageringEndAction = CheckerAction("wageringEnd", ::raiseWageringEndException)

    private val logoutAction = CheckerAction("logout", ::raiseLogoutException)

    /**
     * Pending actions keyed by name. Storing under an existing name replaces that action, which is
     * how rescheduling and timeout resets replace entries rather than stack them.
     */
    private val actionsMap = CasMap<String, NextCheckerAction>()

    /**
     * Id of the newest loop. Each loop compares its own id with this value and exits once a later
     * launch has raised it.
     */
    private val currentActiveJob = AtomicReference(0)

    companion object : WithLogger() {
        private val WAGERING_TIMEOUT: Duration = 15.minutes
        private val LOGIN_TIMEOUT: Duration = 30.minutes
        private val WAIT_BEFORE_INTERVAL_CHECK: Duration = 2.seconds
        private val SEND_INTERVAL: Duration = 1.minutes
    }

    /**
     * Keeps the name and body together so a timeout can be re-created with a fresh deadline
     * through runAfter.
     */
    private class CheckerAction(val name: String, val callAction: suspend () -> Unit) {
        fun runAfter(interval: Duration) = NextCheckerAction(name, now + interval, callAction)
    }

    private fun addAction(action: NextCheckerAction) {
        actionsMap[action.name] = action
        val actions = actionsMap.snapshot()
        // The summary lists each pending action with its whole seconds left until its call time.
        val actionsSummary = actions.values.joinToString { "${it.name}: ${(it.callTime - now).inWholeSeconds}" }
        logger.d { "add action \"${action.name}\", total ${actions.size} ($actionsSummary)" }
    }

    private fun addDelayedAction(
        name: String,
        interval: Duration,
        session: Session,
        callAction: suspend (Session) -> Unit
    ) = addAction(NextCheckerAction(name, now + interval) {
        // The session is checked when the action runs, so an action queued for a session that has
        // since ended does nothing and does not reschedule itself.
        if (session.isActive) callAction(session)
    })

    /**
     * A zero delay makes the connection check due on the next runActions pass.
     */
    private fun addCheckConnectionAction(session: Session) =
        addDelayedAction(ActionNames.checkConnection, 0.seconds, session, pinger::doPing)

    private fun addCollectInfoAction(session: Session, interval: Duration) =
        addDelayedAction(ActionNames.collectInfo, interval, session, this::collectInfo)

    private fun addSendInfoAction(session: Session) =
        addDelayedAction(ActionNames.sendInfo, SEND_INTERVAL, session, this::sendInfo)

    private fun addSendMetricsAction(session: Session) =
        addDelayedAction(ActionNames.sendMetrics, Intervals.metricSend, session, this::sendMetrics)

    private fun addSendPingAction(session: Session) =
        addDelayedAction(ActionNames.sendPing, Intervals.ping, session, this::sendPing)

    private fun checkAction(
        session: Session,
        type: CheckRequestType,
        afterSeconds: Int
    ): NextCheckerAction = NextCheckerAction(
        "intervalCheck(${type})", now + afterSeconds.seconds
    ) {
        if (session.isActive) intervalCheck(session, type)
    }

    private fun intervalCheckActionForStatus(
        session: Session,
        result: CheckResult,
    ): NextCheckerAction = if (result.nextCheckType == INTERVAL) {
        // INTERVAL checks run two seconds early but never sooner than two seconds. For example, an
        // interval of 60 gives max(2, 58) = 58 s, and an interval of 3 gives max(2, 1) = 2 s.
        // Other types use nextCheckInterval unchanged.
        val waitBeforeCheckSeconds = WAIT_BEFORE_INTERVAL_CHECK.inWholeSeconds.toInt()
        checkAction(
            session,
            result.nextCheckType,
            maxOf(waitBeforeCheckSeconds, result.nextCheckInterval - waitBeforeCheckSeconds)
        )
    } else {
        checkAction(session, result.nextCheckType, result.nextCheckInterval)
    }

    private fun checkActionForType(session: Session, type: CheckRequestType) = checkAction(session, type, 0)

    private fun collectInfo(session: Session) {
        val time = measureTimedValue {
            // The next collection is scheduled inside the timed block. Until the sender is ready,
            // the gap is a tenth of collectInterval.
            environment.update()
            // Collect more often while the sender is not ready yet
            addCollectInfoAction(
                session,
                if (sender.readyForSend) Intervals.collectInterval else Intervals.collectInterval / 10
            )
        }.duration.inWholeSeconds
        logger.d { "Done collection info in $time seconds" }
    }

    private fun raiseLogoutException(): Unit = throw LogoutException()

    private fun raiseWageringEndException(): Unit = throw WageringEndException()

    private suspend fun intervalCheck(session: Session, type: CheckRequestType) {
        // A null result schedules nothing, so the interval-check chain stops until another action
        // or call adds a check.
        val result = checker.check(session, type, isRestoreCheck = false, verifyDataSync)
        observedTime.updateObservedTime()
        if (result != null) {
            // An allowed result queues the next check. A forced check also restarts the ping,
            // collect and send chains, replacing any pending ones.
            if (result.status.allowed) {
                addAction(intervalCheckActionForStatus(session, result))
                if (type.isForceCheck) {
                    addSendPingAction(session)
                    addCollectInfoAction(session, Intervals.collectInterval)
                    addSendInfoAction(session)
                }
            } else {
                // A result that is not allowed clears every pending action, and resetTimeout then
                // puts back at most the wagering or login timeout.
                stop()
                resetTimeout()
            }
        }
    }

    private suspend fun sendInfo(session: Session) {
        send(session)
        // The re-add happens after send returns, so SEND_INTERVAL is counted from the end of each
        // send. An exception from send skips the re-add.
        addSendInfoAction(session)
    }

    private suspend fun sendMetrics(session: Session) {
        sentMetricsTo(session)
        addSendMetricsAction(session)
    }

    private suspend fun sendPing(session: Session) {
        val time = measureTimedValue {
            val isAccessible = pinger.doPing(session)
            val status = state.lastCheckResult.status
            // With any other status the ping chain ends here. If the host is reachable, a
            // FORCE_CHANGE_IP check is queued to run at once; if not, the ping is retried after
            // Intervals.ping.
            if (status == WAITING || status == ALLOWED) {
                if (isAccessible) {
                    addAction(checkActionForType(session, FORCE_CHANGE_IP))
                } else {
                    addSendPingAction(session)
                }
            }
        }.duration.inWholeSeconds
        logger.d { "Done send ping in $time seconds" }
    }

    private fun getActualActions(): List<NextCheckerAction> {
        val currentTime = now
        var actions: List<NextCheckerAction> = emptyList()
        var actionsLater: List<NextCheckerAction> = emptyList()
        var actionsMapSize = 0
        // Actions due within a second are taken out to run now, the rest stay in the map
        actionsMap.update { lastValue ->
            val (actual, later) = lastValue.values.partition { action -> action.callTime - currentTime < 1.seconds }
            actionsMapSize = lastValue.size
            actions = actual
            actionsLater = later
            later.associateBy { it.name }
        }
        logger.d {
            val actionsList = actions.joinToString { it.name }
            val actionsLaterList = actionsLater.joinToString { "${it.name}: ${(it.callTime - currentTime).inWholeSeconds}" }
            "Total actions: $actionsMapSize, started now: ${actions.size} ($actionsList), started later: ${actionsLater.size} ($actionsLaterList)"
        }
        // Collection runs before sending within one pass, and metrics run last. Interval checks
        // and timeouts rank 10. sortedWith is stable, so actions of equal rank keep their
        // partition order.
        return actions.sortedWith { a, b ->
            fun actionToNumber(action: NextCheckerAction) = when (action.name) {
                ActionNames.checkConnection -> 0
                ActionNames.sendPing -> 1
                ActionNames.collectInfo -> 2
                ActionNames.sendInfo -> 3
                ActionNames.sendMetrics -> 100
                else -> 10
            }
            actionToNumber(a) - actionToNumber(b)
        }
    }

    private fun nextActionTime(): Duration? =
        actionsMap.snapshot().values.minByOrNull { it.callTime }?.callTime

    /**
     * An overdue action gives a negative duration, which makes the loop skip its delay. With an
     * empty map the loop waits Intervals.actionIntervalAsSeconds.
     */
    private fun durationBeforeNextRun(): Duration =
        nextActionTime()?.let { (it - now) } ?: Intervals.actionIntervalAsSeconds.seconds

    /**
     * When reactive is true, a timeout exception calls the matching callback and returns. The
     * remaining due actions are skipped, and they are already gone from the map. When reactive is
     * false, timeouts are swallowed. Any other exception is logged, and the next action still
     * runs.
     */
    private suspend fun runActions(reactive: Boolean, sdkWageringEnd: suspend () -> Unit, sdkLogout: suspend () -> Unit) {
        getActualActions().forEach { action ->
            try {
                action.callAction()
            } catch (e: WageringEndException) {
                if (reactive) {
                    logger.i { "Game stopped by timeout" }
                    sdkWageringEnd()
                    return
                }
            } catch (e: LogoutException) {
                if (reactive) {
                    logger.i { "Logged out by timeout" }
                    sdkLogout()
                    return
                }
            } catch (e: Exception) {
                when (e) {
                    is JobCanceled -> logger.i { "${action.name} canceled" }
                    else -> logger.e(e) { "Error on ${action.name}" }
                }
            }
        }
    }

    internal fun resetTimeout() {
        // Only one timeout is chosen, and the wagering timeout takes precedence over login.
        // Storing it by name restarts the deadline, and with neither state nothing is added.
        val action = when {
            state.isActive -> wageringEndAction.runAfter(WAGERING_TIMEOUT)
            state.isLoggedIn -> logoutAction.runAfter(LOGIN_TIMEOUT)
            else -> null
        }
        if (action != null) {
            actionsMap[action.name] = action
        }
    }

    suspend fun send(session: Session) {
        // Collects first when the collected data is older than SEND_INTERVAL, so a send never uses
        // stale data.
        if (!environment.collectedData.isUpdatedDuring(SEND_INTERVAL)) {
            logger.d { "We have to collect info NOW" }
            collectInfo(session)
        }
        // A RuntimeException from the sender becomes LOGGED_ERROR instead of propagating, so the
        // state is updated in both cases.
        val newState = try {
            sender.send(session)
            state.sdkState.withConnectingDone()
        } catch (e: RuntimeException) {
            SdkState.LOGGED_ERROR
        }
        state.update(newState)
    }

    internal fun stop() {
        actionsMap.clear()
        logger.d { "Actions: Empty" }
    }

    internal fun launchActionExecution(timeoutActionsIsActive: Boolean, sdkWageringEnd: suspend () -> Unit, sdkLogout: suspend () -> Unit) {
        // Raising the id makes any earlier loop exit at its next id check.
        val jobId = currentActiveJob.value + 1
        currentActiveJob.value = jobId
        logger.d { "Started job #$jobId" }
        backgroundScope.launch {
            try {
                // One pass runs at once before the first wait, so actions due now, such as those
                // from wageringStart, do not wait.
                if (!isActive) return@launch
                if (jobId != currentActiveJob.value) {
                    logger.w { "Job stay active, ID=$jobId" }
                    return@launch
                }
                runActions(timeoutActionsIsActive, sdkWageringEnd, sdkLogout)
                while (true) {
                    val waitFor = durationBeforeNextRun()
                    if (waitFor > Duration.ZERO) {
                        logger.d { "Waiting in job #$jobId for ${waitFor.inWholeSeconds} secs" }
                        delay(waitFor)
                    }
                    if (!isActive) return@launch
                    // The id is checked again after each delay, because a newer launch may have
                    // happened while this loop slept.
                    if (jobId != currentActiveJob.value) {
                        logger.w { "Job stay active, ID=$jobId" }
                        return@launch
                    }
                    runActions(timeoutActionsIsActive, sdkWageringEnd, sdkLogout)
                }
            } catch (e: JobCanceled) {
                logger.d { "Canceled job #$jobId" }
            }
        }
    }

    internal fun stopActionExecution() {
        logger.d { "Canceling job #${currentActiveJob.value}" }
        backgroundSupervisorJob.cancel(JobCanceled())
    }

    internal fun login() {
        stop()
        resetTimeout()
    }

    internal fun logout() {
        stop()
        resetTimeout()
    }

    /**
     * Seeds a full wagering schedule. The connection check and the WAGERING_START check are due at
     * once, the collect, send and metrics chains start on their intervals, and a wagering timeout
     * is set. resetTimeout then replaces that timeout by name, or adds a logout timeout if the
     * state is not active.
     */
    internal fun wageringStart(session: Session) {
        stop()
        addCheckConnectionAction(session)
        addCollectInfoAction(session, Intervals.collectInterval)
        addSendInfoAction(session)
        addSendMetricsAction(session)
        addAction(checkActionForType(session, WAGERING_START))
        addAction(wageringEndAction.runAfter(WAGERING_TIMEOUT))
        resetTimeout()
    }

    internal fun wageringEnd() {
        stop()
        resetTimeout()
    }
}
