/*
 * Runs a location check for a session as a loop of up to five attempts under a five-minute
 * deadline; each attempt refreshes device data, may pause, builds a ClientInfo and runs one of two
 * closure objects in apiInteractionContext. Each attempt that returns a status sends a metric
 * record to metricChannel. An ALLOWED status ends the loop at once, while other statuses can pull
 * the deadline in. When no attempt yields a status, the session is denied with a generic reason.
 * sendForceRequest starts a force job and then polls it about once a second until a final status,
 * a time limit or a poll-count limit.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.dto.CheckPhase
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.uuid

/**
 * All wall-clock reads and sleeps go through currentTimeMillis and delayWrapper, so the limits in
 * the companion follow whatever clock and delay are supplied.
 */
internal class Checker(
    internal val xpointApi: XpointApi,
    private val environment: Environment,
    private val metricChannel: Channel<MetricRequest>,
    private val currentTimeMillis: () -> Long,
    private val delayWrapper: suspend (Duration) -> Unit = CheckerDelayClosure,
    private val apiInteractionContext: CoroutineContext,
) {
    /**
     * Returns null, without denying, when the session goes inactive or a closure yields no status.
     * Otherwise it returns the first ALLOWED result, or after the loop the last status received.
     * If no status was ever received, it denies the session and returns null.
     */
    suspend fun check(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        verifyDataSync: suspend (Session?, Boolean) -> Unit
    ): CheckResult? {
        val elapsed = TimeSource.Monotonic.markNow()
        logger.d { "Checking (${requestType.name})..." }
        session.updateProgress(startCheckingInfo)

        var currentCheck = 0
        var stopCheckingOnEndTime = currentTimeMillis() + MAX_CHECK_WAIT_TIME_LIMIT
        val maxCheckCount = if (isFirstCheck) 1 else MAX_CHECK_TOTAL_COUNT
        var checkResult: CheckStatus? = null
        var exception: Exception? = null
        var progressRequestId: String? = null
        var firstClientInfo: ClientInfo? = null

        while (currentCheck < maxCheckCount) {
            if (!session.isActive()) {
                logger.w("Stopping the check since session is inactive 1")
                return null
            }
            val metricBuilder = MetricBuilder(currentTimeMillis)
            metricBuilder.start()
            val checkProgressBase = "Attempting to connect"
            logger.v { "Try ${currentCheck + 1} from $maxCheckCount" }
            try {
                session.updateProgress("$checkProgressBase; collecting device information")
                verifyDataSync(session, requestType.isForceCheck())

                if (!session.isActive()) {
                    logger.w("Stopping the check since session is inactive 2")
                    return null
                }

                // An INTERVAL request waits 2 s before its request and other types wait 1 s. This
                // is repeated on every attempt, retries included.
                if (!ignoreDelay) {
                    val waitTime =
                        if (requestType == CheckRequestType.INTERVAL) WAIT_BEFORE_INTERVAL_CHECK
                        else WAIT_BEFORE_FORCE_CHECK_INTERVAL
                    delayWrapper(waitTime)
                }

                val forceCheck = requestType.isForceCheck()
                val requestId = uuid()
                val checkProgressRequestId = progressRequestId ?: requestId

                val clientInfo = ClientInfo(
                    session.id,
                    requestId,
                    session.userId,
                    session.serialNumber,
                    session.toSystemInfo(),
                    environment.deviceInfo,
                    session.clientBrand,
                    session.customData ?: "",
                    requestType,
                    if (progressRequestId != null) CheckPhase.RECHECK else CheckPhase.INITIAL,
                    checkProgressRequestId,
                    session.jurisdictionArea()
                )
                // Only the first attempt that reaches this line fixes progressRequestId. Later
                // attempts send that id as their progress id with phase RECHECK. An attempt that
                // threw earlier, for example inside verifyDataSync, leaves it null, so the next
                // attempt is still INITIAL.
                progressRequestId = progressRequestId ?: requestId

                // Force request types always take the first branch. Other types take it only on a
                // retry whose previous attempt returned a non-ALLOWED status without throwing.
                // After an exception, the next attempt goes back to the second closure. If the
                // call throws, checkResult keeps the status from an earlier attempt.
                checkResult = if (forceCheck || (currentCheck > 0 && exception == null)) {
                    withContext(
                        apiInteractionContext,
                        CheckerSendForceRequestClosure(this, session, clientInfo, checkProgressBase, metricBuilder)
                    )
                } else {
                    session.updateProgress("$checkProgressBase; communicating with")
                    withContext(apiInteractionContext, CheckerCheckStatusClosure(this, session, clientInfo))
                }
                // The start timestamp goes into the metric only for WAGERING_START requests.
                val startTimestamp = if (requestType == CheckRequestType.WAGERING_START)
                    session.startTimestamp else null
                metricBuilder.finish(startTimestamp)
                metricChannel.send(
                    metricBuilder.build(
                        requestId,
                        clientInfo,
                        session.metricCollector.retrieve()
                    )
                )

                // The metric for this attempt has already been sent, even when the closure
                // returned null.
                val status = checkResult ?: return null
                session.actualizeWorkFrequency(status.nextCheckInterval)
                if (status.status == CheckResponseStatus.ALLOWED) {
                    val result = status.toResult()
                    session.updateCheckResult(result)
                    return result
                }
                // The deadline can only get earlier. For example, with nextCheckInterval 60 the
                // value is now + 60000 ms. If that is before the current deadline and workPeriod
                // is 5 s, the new deadline is now + 50000 ms.
                val nextCheckTime =
                    currentTimeMillis() + status.nextCheckInterval.seconds.inWholeMilliseconds
                if (nextCheckTime < stopCheckingOnEndTime) {
                    stopCheckingOnEndTime = nextCheckTime -
                            session.workPeriod().inWholeMilliseconds * 2
                }
                firstClientInfo = firstClientInfo ?: clientInfo
                // Clearing the exception marks this attempt as a clean status, which routes the
                // next attempt into the force branch.
                exception = null
            } catch (e: Exception) {
                // A cancelled check stops here instead of retrying.
                currentCoroutineContext().ensureActive()
                logger.w(e) { "Exception on check location: ${e.message}, will to retry" }
                exception = e
            }
            // The deadline is tested after every attempt, failed ones too, so a loop can end
            // before maxCheckCount attempts.
            if (currentTimeMillis() >= stopCheckingOnEndTime)  break
            currentCheck++
        }

        session.updateProgress(doneProgress)
        // A non-null checkResult here is the last non-ALLOWED status. It is returned and stored,
        // and no denial is raised.
        val result = if (checkResult != null) {
            logger.d(
                "Next check ${checkResult.nextCheckType} in ${checkResult.nextCheckInterval} sec, " +
                        "check result: ${Json.encodeToString(checkResult)}"
            )
            checkResult.toResult()
        } else {
            val throwable: Throwable = exception ?: Error("Unknown error")
            // The reason says "timeout" when the deadline has passed; otherwise it says the
            // attempt count.
            val reason =
                "No result after " + if (currentTimeMillis() >= stopCheckingOnEndTime) "timeout" else "$maxCheckCount attempt(s)"
            logger.w(reason, throwable)
            session.denyByGenericReason(true, null, "$reason: ${throwable.message ?: "No error message"}")
            null
        }
        if (result != null) session.updateCheckResult(result)
        logger.d { "Done check (${requestType.name}) in ${elapsed.elapsedNow().inWholeSeconds} seconds" }
        return result
    }

    /**
     * Exceptions from initForce, including a missing jobId, go straight to the caller. Errors
     * during polling are caught and retried until the time or count limit, and then rethrown with
     * the last error as cause. Returns null as soon as the session is found inactive.
     */
    suspend fun sendForceRequest(
        session: Session,
        clientInfo: ClientInfo,
        checkProgressBase: String,
        metricBuilder: MetricBuilder
    ): CheckStatus? {
        // 200000 ms / 1000 ms gives 200 polls at most.
        val maxCheckCount = (FORCE_MAX_WAIT_INTERVAL / FORCE_SLEEP_INTERVAL.inWholeMilliseconds).toInt()
        val startTime = currentTimeMillis()
        val endTime = startTime + FORCE_MAX_WAIT_INTERVAL
        session.updateProgress("$checkProgressBase; sending verification information")
        metricBuilder.initForceStart()
        val startResult = xpointApi.initForce(session, CommonRequest(clientInfo))
        metricBuilder.initForceFinish()
        val jobId = startResult.jobId
            ?: throw RuntimeException(startResult.debugInfo.message)
        var i = 0
        var exception: Exception? = null
        while (i < maxCheckCount) {
            try {
                if (!session.isActive()) {
                    return null
                }
                session.updateProgress("$checkProgressBase; waiting for verification result")
                // The first poll runs right after initForce and later polls sleep
                // FORCE_SLEEP_INTERVAL first. Time spent in the requests is not counted against
                // this count, but it is counted by the endTime check.
                if (i != 0) delayWrapper(FORCE_SLEEP_INTERVAL)
                if (!session.isActive()) {
                    return null
                }
                session.updateProgress("$checkProgressBase; sending recheck request")
                val request = ForceCheckStatusRequest(jobId, clientInfo)
                metricBuilder.forceResultStart()
                val forceResult = xpointApi.forceResult(session, request)
                metricBuilder.forceResultFinish()
                if (!session.isActive()) {
                    return null
                }
                // Job statuses other than FAILED and COMPLETED fall through to the next poll.
                when (forceResult.jobStatus) {
                    ForceCheckStatus.FAILED -> {
                        // A failed job becomes a DENIED status with error 4000 and
                        // nextCheckInterval 0, rather than an exception.
                        return CheckStatus(
                            listOf(
                                CheckResponseError(4000, "The service is temporarily overloaded. Please try again later")
                            ),
                            clientInfo.requestId,
                            CheckResponseStatus.DENIED,
                            0,
                            CheckRequestType.FORCE,
                            forceResult.debugInfo
                        )
                    }

                    ForceCheckStatus.COMPLETED -> {
                        val doneTime = currentTimeMillis() - startTime
                        val result = forceResult.data
                        if (result != null) {
                            logger.d {
                                "Done with ${result.status} in " +
                                        "${doneTime.milliseconds.inWholeSeconds}"
                            }
                            // With a jwt, the identity and location fields of the response replace
                            // those in data. Without one, data is returned unchanged.
                            return forceResult.jwt?.let { jwt ->
                                result.copy(
                                    jwt = jwt,
                                    userId = forceResult.userId,
                                    clientId = forceResult.clientId,
                                    country = forceResult.country,
                                    state = forceResult.state,
                                    latitude = forceResult.latitude,
                                    longitude = forceResult.longitude
                                )
                            } ?: result
                        } else {
                            logger.w { "Done with NO DATA" }
                            // This throw is caught by the catch below, so COMPLETED without data
                            // is polled again.
                            throw RuntimeException("status is COMPLETED by data is null in $doneTime")
                        }
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                // Only the most recent polling error is kept as the cause of the final exception.
                exception = e
                logger.w {
                    "Exception on receive force result: $e, will to retry"
                }
            }

            // The time limit is checked after each poll, so a poll that starts just before endTime
            // can run past it.
            if (currentTimeMillis() >= endTime) {
                logger.w { "  failed by timestamp" }
                throw RuntimeException(
                    "Can't get info after $FORCE_MAX_WAIT_INTERVAL",
                    exception
                )
            }
            i++
        }
        logger.w { "  failed by retry count" }
        throw RuntimeException("Can't get info after $maxCheckCount attempts", exception)
    }

    companion object : KLogging() {
        private const val MAX_CHECK_TOTAL_COUNT = 5
        /**
         * The overall limit for check and the limit for one force job are both kept in
         * milliseconds, while the pauses are Durations.
         */
        private val MAX_CHECK_WAIT_TIME_LIMIT = 5.minutes.inWholeMilliseconds
        private val FORCE_MAX_WAIT_INTERVAL = 200.seconds.inWholeMilliseconds
        private val FORCE_SLEEP_INTERVAL = 1.seconds
        private val WAIT_BEFORE_FORCE_CHECK_INTERVAL = 1.seconds
        private val WAIT_BEFORE_INTERVAL_CHECK = 2.seconds
    }
}
