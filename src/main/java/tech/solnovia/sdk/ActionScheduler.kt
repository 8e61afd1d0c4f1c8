/*
 * Drives a session's recurring background work by queuing named, delayed actions on the session.
 * wageringStart and continueWagering seed the queue only when markStarted reports a fresh start.
 * After that, most handlers requeue themselves when they run, so collection, sending, pinging and
 * metrics keep cycling. intervalCheck chains the checks: each Checker result picks the next check
 * type and delay and may retime info sending, and a result that is not allowed stops the session.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.serialization.ExperimentalSerializationApi
import tech.solnovia.dto.CheckRequestType

const val initialProgress = "Ready to initiate verification"

const val startCheckingInfo = "Start checking..."

const val doneProgress = "Check done"

@OptIn(ExperimentalSerializationApi::class)
internal class ActionScheduler(
    private val environment: Environment,
    private val sender: Sender,
    private val checker: Checker,
    private val pinger: Pinger,
    private val sendSessionMetrics: suspend (Session) -> Unit,
    private val verifyDataSync: suspend (Session?, Boolean) -> Unit,
    private val currentTimeMillis: () -> Long,
) {
    /**
     * An inactive session only logs a warning and the start still proceeds; the return value is
     * just markStarted's result, false when the session was already started.
     */
    internal fun wageringStart(session: Session): Boolean {
        if (session.isActive().not()) {
            logger.w("-->> wageringStart requested for inactive session")
        }
        return session.markStarted().also { started ->
            if (started) {
                addCheckConnectionAction(session)
                addCollectInfoAction(session, session.workPeriod())
                addSendInfoAction(session)
                addSendMetricsAction(session, session.workPeriod())
                // The connection check and the WAGERING_START check are both due at once;
                // checkConnection is queued first and has the lower tie priority, so it runs
                // before the first check.
                addCheckAction(session, CheckRequestType.WAGERING_START, 0)
            } else {
                logger.w("-->> wageringStart requested for already started session")
            }
        }
    }

    /**
     * Resumes an existing session: it pings and sends info at once, then runs an INTERVAL check
     * after nextCheckIntervalSeconds instead of a start check, and queues no connection check.
     */
    fun continueWagering(session: Session, nextCheckIntervalSeconds: Int): Boolean {
        if (session.isActive().not()) {
            logger.w("-->> wageringStart requested for inactive session for continuation")
        }
        return session.markStarted().also { started ->
            if (started) {
                addSendPingAction(session, immediate = true)
                addCollectInfoAction(session, session.workPeriod())
                addSendInfoAction(session, 0.minutes)
                addCheckAction(session, CheckRequestType.INTERVAL, nextCheckIntervalSeconds)
                // Metrics follow one second after the check, e.g. nextCheckIntervalSeconds = 30
                // puts the check at 30 s and metrics at 31 s.
                addSendMetricsAction(session, (nextCheckIntervalSeconds + 1).seconds)
            } else {
                logger.w("-->> wageringStart requested for already started session")
            }
        }
    }

    /**
     * Refreshes coordinates and device info only when due (updateAnyway = false), then sends; the
     * Sender is asked for apps only on the ANDROID platform and only when the session needs apps.
     */
    suspend fun send(session: Session) {
        environment.updateCoordinateInfoIfNeeded(
            updateAnyway = false,
            workPeriod = session.workPeriod(),
            metricCollector = session.metricCollector
        )
        environment.updateDeviceInfoIfNeeded(
            workPeriod = session.workPeriod(),
            updateAnyway = false,
            appScanNeeded = session.appSendNeeded(),
            metricCollector = session.metricCollector
        )
        // Apps also get their own appSend action ten seconds later, which calls Sender.sendApps
        // separately.
        if (session.appSendNeeded()) {
            addAppSendAction(session)
        }
        sender.send(session, environment.platform == "ANDROID" && session.appSendNeeded())
    }

    internal suspend fun collectInfo(session: Session) {
        environment.updateCoordinateInfoIfNeeded(
            updateAnyway = false,
            workPeriod = session.workPeriod(),
            metricCollector = session.metricCollector
        )
        // Requeues itself one work period later; once the session is inactive the wrapper skips
        // the action, so this requeue never happens and the chain ends.
        addCollectInfoAction(session, session.workPeriod())
    }

    internal suspend fun sendInfo(session: Session) {
        send(session)
        addSendInfoAction(session)
    }

    /**
     * Pinging continues only while the last result is WAITING or ALLOWED; any other status ends
     * the ping chain.
     */
    internal suspend fun sendPing(session: Session) {
        measureTimedValue {
            val reinit = pinger.doPing(session)
            val status = session.lastResult(true).status
            if (status == CheckResponseStatus.WAITING || status == CheckResponseStatus.ALLOWED) {
                // A true reinit from doPing replaces the next ping with an immediate
                // FORCE_CHANGE_IP check.
                if (reinit) {
                    addCheckAction(session, CheckRequestType.FORCE_CHANGE_IP, 0)
                } else {
                    addSendPingAction(session, immediate = false)
                }
            }
        }.let { (_, duration) ->
            logger.d { "Done send ping in ${duration.inWholeSeconds} seconds" }
        }
    }

    internal suspend fun sendMetrics(session: Session) {
        sendSessionMetrics(session)
        addSendMetricsAction(session, session.workPeriod())
    }

    /**
     * One-shot: unlike the other handlers it does not requeue itself.
     */
    internal suspend fun sendApps(session: Session) {
        sender.sendApps(session)
    }

    /**
     * Runs one check and schedules what follows from its result; a null result only clears the
     * next check time and queues no further check, so the check chain ends there.
     */
    private suspend fun intervalCheck(session: Session, checkRequestType: CheckRequestType) {
        val next = checker.check(session, checkRequestType, false, checkRequestType.isFirstCheck(), verifyDataSync)
        val now = currentTimeMillis()
        ObservedTime.updateObservedTime(now)
        if (next != null) {
            if (next.status.allowed) {
                // An allowed result also arms a checkResultTimeout that fires after
                // session.allowTimeout().
                addAction(ActionNames.checkResultTimeout, session.allowTimeout(), session, ActionSchedulerCheckResultTimeoutClosure())
                // Interval checks run WAIT_BEFORE_INTERVAL_CHECK early, but never sooner than that delay
                val delta = next.interval.let {
                    // E.g. interval 30 with INTERVAL gives max(2, 28) = 28 s, and interval 1 gives
                    // max(2, -1) = 2 s; other next types use the interval unchanged.
                    if (next.nextCheckType == CheckRequestType.INTERVAL) {
                        maxOf(WAIT_BEFORE_INTERVAL_CHECK.inWholeSeconds.toInt(), it - WAIT_BEFORE_INTERVAL_CHECK.inWholeSeconds.toInt())
                    } else {
                        it
                    }
                }
                session.nextIntervalCheckTime(now + delta.seconds.inWholeMilliseconds)
                addCheckAction(session, next.nextCheckType, delta)
                // A forced check also requeues a delayed ping and collection.
                if (checkRequestType.isForceCheck()) {
                    addSendPingAction(session, immediate = false)
                    addCollectInfoAction(session, session.workPeriod())
                }
                // With send-max-interval, info sending is retimed to that many seconds before the
                // next check but never sooner than SEND_INTERVAL: delta 300 and feature 60 give
                // 240 s, while delta 90 and feature 60 give 30 s, raised to 60 s.
                session.clientConfig?.getIntFeature("send-max-interval")?.let { send ->
                    (delta.seconds - send.seconds).let {
                        addSendInfoAction(session,
                            if (it > SEND_INTERVAL) {
                                it
                            } else {
                                SEND_INTERVAL
                            })
                    }
                } ?: run {
                    if (checkRequestType.isForceCheck()) {
                        addSendInfoAction(session)
                    }
                }
            } else {
                session.nextIntervalCheckTime(null)
                session.stop()
            }
        } else {
            session.nextIntervalCheckTime(null)
        }
    }

    /**
     * Converts the relative delay to an absolute call time from the injected clock and wraps the
     * work in ActionSchedulerAddActionClosure, so it is skipped if the session is inactive when
     * due.
     */
    private fun addAction(name: String, delayTime: Duration, session: Session, action: suspend (Session) -> Unit) {
        session.actions.add(Action(name, currentTimeMillis() + delayTime.inWholeMilliseconds, ActionSchedulerAddActionClosure(session, action)))
    }

    /**
     * The name embeds checkRequestType, so checks of different types are queued under different
     * names.
     */
    private fun addCheckAction(session: Session, checkRequestType: CheckRequestType, nextCheckDelay: Int) {
        addAction("check($checkRequestType)", nextCheckDelay.seconds, session) {
            intervalCheck(session, checkRequestType)
        }
    }

    private fun addCheckConnectionAction(session: Session) {
        addAction(ActionNames.checkConnection, 0.seconds, session, ActionSchedulerAddCheckConnectionActionClosure(pinger))
    }

    private fun addCollectInfoAction(session: Session, delayTime: Duration) {
        addAction(ActionNames.collectInfo, delayTime, session, ActionSchedulerAddCollectInfoActionClosure(this))
    }

    private fun addSendInfoAction(session: Session, delay: Duration = SEND_INTERVAL) {
        addAction(ActionNames.sendInfo, delay, session, ActionSchedulerAddSendInfoActionClosure(this))
    }

    /**
     * Sends at once through the Sender with apps off, without refreshing the environment or
     * requeuing.
     */
    internal fun addSendInfoActionNow(session: Session) {
        addAction(ActionNames.sendInfoNow, 0.minutes, session, ActionSchedulerAddSendInfoActionNowClosure(sender))
    }

    internal fun addSendPingAction(session: Session, immediate: Boolean = false) {
        addAction(ActionNames.sendPing, if (immediate) 0.seconds else session.workPeriod(), session, ActionSchedulerAddSendPingActionClosure(this))
    }

    private fun addSendMetricsAction(session: Session, delayTime: Duration) {
        addAction(ActionNames.sendMetrics, delayTime, session, ActionSchedulerAddSendMetricsActionClosure(this))
    }

    internal fun addAppSendAction(session: Session) {
        addAction(ActionNames.appSend, 10.seconds, session, ActionSchedulerAddAppSendActionClosure(this))
    }

    companion object : KLogging() {
        /**
         * Margin by which interval checks are moved earlier, and also their minimum delay.
         */
        private val WAIT_BEFORE_INTERVAL_CHECK = 2.seconds
        /**
         * Default delay for sendInfo and the floor for send-max-interval retiming.
         */
        private val SEND_INTERVAL = 1.minutes
    }

    /**
     * Actions also maps these names to tie-break priorities.
     */
    object ActionNames {
        const val checkConnection = "checkConnection"
        const val collectInfo = "collectInfo"
        const val sendInfo = "sendInfo"
        const val sendInfoNow = "sendInfoNow"
        const val sendPing = "sendPing"
        const val sendMetrics = "sendMetrics"
        const val appSend = "appSend"
        const val checkResultTimeout = "checkResultTimeout"
    }
}
