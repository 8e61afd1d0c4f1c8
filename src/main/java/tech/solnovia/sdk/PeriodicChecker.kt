/*
 * Starts and controls periodic checks for a session. `start` follows one of three paths. For an
 * already active session, it only swaps the result listener. For a session with a continuation
 * delay, it resumes scheduling. Otherwise it stores a waiting result and fetches config, picks an
 * API host and schedules wagering in a background coroutine. Failures in the synchronous part or
 * in the coroutine deny the session with a generic reason. The other methods act on the state
 * reached through the session object.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

internal class PeriodicChecker(
    private val sdk: CommonSdk,
    private val key: SessionKey,
    private val sessionObject: CommonSdkSessionObjectClosure
) : XpointSdkApi.PeriodicChecker {
    override fun start(onCheckResult: (CheckResult) -> Unit) {
        // Declared outside the try block so the catch block can still deny a session obtained
        // before the failure.
        var session: Session? = null
        try {
            // Taken before the session lookup and stored later as the session start timestamp.
            val startTimestamp = sdk.services.currentTimeMillis()
            val resPair = sdk.sessionManager.createOrGetForStarting(key, true)
            session = resPair.first
            // A true second component is treated as an active session: only the listener changes
            // and nothing is restarted.
            if (resPair.second) {
                CommonSdk.logger.d { "-->> wageringStart ignored for active session" }
                session.updateResultListener(onCheckResult)
                return
            }
            if (session.continuesWithDelay != null) {
                CommonSdk.logger.d { "-->> wageringStart continuation ${session.key}" }
                session.updateResultListener(onCheckResult)
                session.updateListener(sdk.listener)
                // The delay is truncated to whole seconds, e.g. 90.5 s becomes 90. The executor
                // launch and result notification happen only if `continueWagering` returns true.
                // Start returns either way.
                if (sdk.actionScheduler.continueWagering(
                        session,
                        session.continuesWithDelay!!.inWholeSeconds.toInt()
                    )
                ) {
                    sdk.actionExecutor.launch(session)
                    session.notifyCheckResultChange(session.lastResult(true))
                }
                return
            }
            CommonSdk.logger.d { "-->> wageringStart ${session.key}" }
            sdk.checkIfInitiated()
            session.updateListener(sdk.listener)
            // Gives the session a waiting result while the background start is still running.
            session.updateCheckResult(waitingEmptyCheckResult)
            session.updateResultListener(onCheckResult)
            session.updateSessionStartTimestamp(startTimestamp)
            // Everything below runs asynchronously, so `start` returns before the config is
            // fetched.
            sdk.apiInteractionScope.launch {
                var started = false
                var exc: Exception? = null
                try {
                    val config = sdk.clientConfigService.getClientConfig(
                        session.clientKey,
                        session.environmentType.routingServiceURL
                    )
                    session.clientConfig = config
                    // The API host is chosen for the session's jurisdiction area id, which is null
                    // when no area is set.
                    session.apiHost = config.selectApiForJA(
                        session.jurisdictionArea()?.id,
                        30.seconds
                    )
                    started = sdk.actionScheduler.wageringStart(session)
                    if (started) {
                        sdk.actionExecutor.launch(session)
                    }
                } catch (e: Exception) {
                    exc = e
                    CommonSdk.logger.e("Session start failed for ${sessionObject.sessionState.key}", e)
                }
                // Runs after an exception or a false return from `wageringStart`. A session that,
                // when re-read by key, has started and is active is left alone.
                if (!started) {
                    val current = sdk.sessionManager.createOrGet(session.key)
                    if (!current.hasStarted() || !current.isActive()) {
                        // When scheduling simply returned false, exc is null and the message reads
                        // "Unknown exception".
                        val msg = "Session start failed: ${exc?.message ?: "Unknown exception"}"
                        session.denyByGenericReason(true, reason = msg)
                    }
                }
            }
        } catch (e: Exception) {
            CommonSdk.logger.e("Session start failed for ${sessionObject.sessionState.key} just after request", e)
            // Logs "no session" when no session was obtained or when `denyByGenericReason` returns
            // null.
            if (session == null || session.denyByGenericReason(
                    false,
                    reason = "Session start failed: ${e.message ?: "Unknown exception"}"
                ) == null
            ) {
                CommonSdk.logger.e("Client Side Deny: no session")
            }
        }
    }

    override fun resultCallback(onCheckResult: (CheckResult) -> Unit) {
        // Only replaces the listener on the session for the key; it does not start anything.
        sdk.sessionManager.createOrGet(key).updateResultListener(onCheckResult)
    }

    override fun stop() {
        sessionObject.sessionState.stop()
    }

    /**
     * True only when the session has both started and is still active.
     */
    override fun isActive(): Boolean =
        sessionObject.sessionState.hasStarted() && sessionObject.sessionState.isActive()

    override fun lastResult(): CheckResult {
        // Uses the two-flag variant of `lastResult`, unlike the one-flag call in `start`.
        return sessionObject.sessionState.lastResult(true, true)
    }

    override fun timeout(timeoutInMillis: Long): XpointSdkApi.PeriodicChecker {
        sessionObject.sessionState.setTimeout(timeoutInMillis)
        return this
    }
}
