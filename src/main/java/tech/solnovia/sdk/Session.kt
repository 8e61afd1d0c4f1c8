/*
 * Holds the state of one verification session: identity, the stored check result with its
 * deadline, listeners, timers and per-type send times. Every mutable value sits in an
 * AtomicReference or CasMap, so callers on different threads read and replace whole values.
 * Results enter through updateCheckResult, which stamps a deadline and passes the result to the
 * state listener and the result listener. lastResult reads the result back and turns it into a
 * denial when ObservedTime reports time not increasing, or when the deadline plus the grace period
 * has passed. isActive and denials can call stop, and copyFields carries settings from a previous
 * session into this one.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import tech.solnovia.AtomicReference
import tech.solnovia.CasMap
import tech.solnovia.freeze
import tech.solnovia.uuid
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.SystemInfo
import tech.solnovia.dto.UserKey

/**
 * Every timestamp here, including those of Actions and MetricCollector, comes from the injected
 * currentTimeMillis clock.
 */
class Session(
    val key: SessionKey,
    val platform: String,
    val osVersion: String,
    val mobileVersion: String,
    val serialNumber: String,
    val currentTimeMillis: () -> Long,
    val clientConfigService: ClientConfigService? = null,
    val continuesWithDelay: Duration? = null,
    private val onSessionStopped: (() -> Unit)? = null,
    private val clientSideDenyListener: ((Session, CheckResult, errorText: String) -> Unit)? = null,
) {
    companion object : KLogging() {

        /**
         * Interval threshold for actualizeWorkFrequency: 120 keeps the 10-second work period,
         * while 240 or more switches to 60 seconds.
         */
        private const val CHECK_DELAY_LIMIT = 240L

        /**
         * If more than this passes between two isActive calls on an active session, isActive stops
         * it.
         */
        val SLEEP_TIMEOUT = 30.minutes

        /**
         * Shared templates: each denial copies one with its own requestId, so the request ids
         * never collide.
         */
        internal val DENIED_BY_GENERIC_REASON = deniedResult(
            CheckResponseError(
                4000,
                "We cannot verify that you're within a permitted area. \n" +
                        "To help us verify your location make sure your Location Services is turned on and that multiple WiFi connections are within range of your device. \n" +
                        "Please, address items above then try again."
            )
        )

        internal val DENIED_BY_TIME_CHANGE = deniedResult(
            CheckResponseError(
                3006,
                "We have detected that the device time has been modified. Please correct the time on your device to match your time zone, then try again."
            )
        )

        /**
         * Interval 0 makes updateCheckResult set the deadline to the current time.
         */
        private fun deniedResult(error: CheckResponseError): CheckResult {
            return CheckResult(null, CheckResponseStatus.DENIED, listOf(error), 0, CheckRequestType.FORCE, null)
        }
    }

    init {
        // The id getter relies on this check when it uses !!.
        checkNotNull(key.sessionId)
    }

    internal val actions = Actions(currentTimeMillis)

    val webVersionRef = AtomicReference<String?>(null)
    val customDataRef = AtomicReference<String?>(null)
    private val jurisdictionAreaRef = AtomicReference<JurisdictionArea?>(null)
    private val clientConfigRef = AtomicReference<ClientConfig?>(null)
    private val lastSentByDataType = CasMap<CollectedDataType, Long>()

    /**
     * Only stop writes this, and nothing sets it back to true.
     */
    private val active = AtomicReference(true)
    private val started = AtomicReference(false)
    /**
     * Native prefix; updateUserAgent replaces the whole string with a web prefix plus the caller's
     * text.
     */
    private val userAgentRef =
        AtomicReference("xpoint-sdk-native/$mobileVersion $platform/$osVersion")

    private val additionalGpsRef = AtomicReference<Set<GpsItem>>(emptySet())

    private val prevTimestampRef = AtomicReference(currentTimeMillis())
    /**
     * Pairs the stored result with its deadline in epoch milliseconds. updateCheckResult sets the
     * deadline to now plus the result's interval.
     */
    private val checkResultRef = AtomicReference(emptyCheckResult to currentTimeMillis())
    private val nextIntervalCheckTimeRef = AtomicReference<Long?>(null)
    private val listenerRef = AtomicReference<StateListener?>(null)
    private val resultListenerRef = AtomicReference<((CheckResult) -> Unit)?>(null)

    private val startTimestampRef = AtomicReference(currentTimeMillis())
    private val frequentModeEnabled = AtomicReference(true)
    /**
     * Null means no access timeout is applied in isActive.
     */
    private val timeoutRef = AtomicReference<Long?>(null)

    private val lastAccessedRef = AtomicReference(currentTimeMillis())

    private val apiHostRef = AtomicReference<String?>(null)
    internal val metricCollector = MetricCollector(currentTimeMillis)

    val id: String
        get() = key.sessionId!!

    val clientKey: String
        get() = key.clientKey

    val userId: String
        get() = key.userId

    val clientBrand: String?
        get() = key.clientBrand

    val customData: String?
        get() = customDataRef.value

    val webClientVersion: String?
        get() = webVersionRef.value

    val startTimestamp: Long
        get() = startTimestampRef.value

    val environmentType: EnvironmentType
        get() = key.environmentType

    /**
     * Reading this throws until a host has been set directly or copied by copyFields.
     */
    var apiHost: String
        get() = apiHostRef.value
            ?: throw IllegalArgumentException("Session wasn't initialized by config service")
        set(host) {
            apiHostRef.value = host
        }

    var clientConfig: ClientConfig?
        get() = clientConfigRef.value
        set(config) {
            clientConfigRef.value = config
        }

    fun updateUserAgent(userAgent: String) {
        userAgentRef.value = "xpoint-sdk-web/$mobileVersion $platform/$osVersion $userAgent"
    }

    fun updateSessionStartTimestamp(start: Long) {
        startTimestampRef.value = start
    }

    fun nextIntervalCheckTime(): Long? {
        // Gives null while the session is active or its stored result is not ALLOWED. Only a
        // stopped session holding an ALLOWED result exposes the stored time.
        return if (active.value || checkResultRef.value.first.status != CheckResponseStatus.ALLOWED) {
            null
        } else nextIntervalCheckTimeRef.value
    }

    fun nextIntervalCheckTime(value: Long?) {
        nextIntervalCheckTimeRef.value = value
    }

    fun userAgent(): String {
        return userAgentRef.value
    }

    /**
     * With updateAccessed set, lastAccessed becomes now before the timeout check, so that call
     * cannot time out. Example: timeout 5000, last access 1000, now 7000 gives a gap of 6000, and
     * the session stops.
     */
    fun isActive(updateAccessed: Boolean = false): Boolean {
        val now = currentTimeMillis()
        if (updateAccessed) {
            lastAccessedRef.value = now
        }
        if (active.value) {
            val idleMillis = now - prevTimestampRef.value
            val duration = idleMillis.milliseconds
            if (duration > SLEEP_TIMEOUT) {
                logger.w("Stopping session $id due to long inactivity $duration")
                stop()
            }
            // Each call while active resets the idle clock, so sleep is only detected when two
            // calls are more than 30 minutes apart.
            prevTimestampRef.value = now
        }

        val timeoutVal = timeoutRef.value
        val active = active.value
        if (active && timeoutVal != null) {
            val lastAccessVal = lastAccessedRef.value
            if (now - lastAccessVal > timeoutVal) {
                logger.w("Stopping session $id due to timeout expiration (timeout = $timeoutVal, last access = $lastAccessVal)")
                stop()
            }
        }

        // Read again: a timeout just above has stopped the session.
        return this.active.value
    }

    /**
     * Only the first call on an active session does anything; later calls return at once.
     */
    fun stop() {
        if (active.value) {
            logger.w("Stopping session $id")
            active.value = false
            // Listeners get emptyCheckResult, but checkResultRef keeps the stored result.
            // lastResult then maps a stored ALLOWED result to empty because the session is
            // inactive.
            when (checkResultRef.value.first.status) {
                CheckResponseStatus.ALLOWED, CheckResponseStatus.WAITING -> {
                    notifyCheckResultChange(emptyCheckResult)
                }
                else -> {}
            }
            // The result listener is cleared only after the notify above, so it still receives the
            // empty result.
            resultListenerRef.value = null
            onSessionStopped?.invoke()
        }
    }

    fun hasStarted(): Boolean {
        return started.value
    }

    fun markStarted(): Boolean {
        // compareAndSwap yields the previous value, as the loop in additionalGps also relies on.
        // So this returns true only for the call that flips started from false.
        return !started.compareAndSwap(expected = false, newValue = true)
    }

    fun toUserKey(): UserKey {
        return UserKey(serialNumber, userId, clientBrand, jurisdictionAreaRef.value)
    }

    fun toSystemInfo(): SystemInfo {
        return SystemInfo(platform, mobileVersion, webVersionRef.value, mobileVersion)
    }

    /**
     * Example: an interval of 300 gives 300 + 60 + 1 = 361 seconds.
     */
    fun allowTimeout(): Duration {
        return checkResultRef.value.first.interval.seconds + gracePeriod() + 1.seconds
    }

    fun lastResult(stopIfDeny: Boolean, updateAccessed: Boolean = false): CheckResult {
        if (checkResultRef.value.first.status == CheckResponseStatus.ALLOWED && !active.value) {
            return emptyCheckResult
        }

        val currentTimeMil = currentTimeMillis()
        // The time check runs before lastAccessed is updated, so a denied call does not count as
        // an access.
        if (!ObservedTime.isTimeIncreasing(currentTimeMil)) {
            logger.d { "Stopping session because device time change detected" }
            return denyByTimeDecreaseReasons(stopIfDeny)
        }

        if (updateAccessed) {
            lastAccessedRef.value = currentTimeMil
        }

        val pair = checkResultRef.value
        val checkResult = pair.first
        if (checkResult.status == CheckResponseStatus.ALLOWED) {
            val deadline = pair.second

            // Example: with a deadline of 100000, a read at 130000 is within the 60-second grace
            // and returns the stored result. A read at 170000 gives 110000 > 100000 and is denied.
            if (currentTimeMil > deadline) {
                if (currentTimeMil - gracePeriod().inWholeMilliseconds > deadline) {
                    val reason = "Stopping session because expiration of stored result"
                    logger.d(reason)
                    return denyByGenericReason(stopIfDeny, reason = reason)
                }
                logger.d { "Stopping session IGNORED because expiration is small" }
            }
        }
        return checkResult
    }

    /**
     * The default requestID argument is evaluated per call, so each denial gets a fresh uuid.
     */
    internal fun denyByGenericReason(stopIfDeny: Boolean, requestID: String? = uuid(), reason: String = "unknown"): CheckResult {
        return denyByReason(stopIfDeny, DENIED_BY_GENERIC_REASON.copy(requestId = requestID), reason)
    }

    private fun denyByTimeDecreaseReasons(stopIfDeny: Boolean, requestID: String = uuid()): CheckResult {
        return denyByReason(stopIfDeny, DENIED_BY_TIME_CHANGE.copy(requestId = requestID))
    }

    /**
     * The order is client-side listener, then store and notify, then stop. Because the stored
     * result is already DENIED, stop does not push an empty result on top.
     */
    private fun denyByReason(stopIfDeny: Boolean, checkResult: CheckResult, reason: String = "unknown"): CheckResult {
        clientSideDenyListener?.invoke(this, checkResult, reason)
        updateCheckResult(checkResult)
        if (stopIfDeny) {
            stop()
        }
        return checkResult
    }

    fun updateCheckResult(result: CheckResult) {
        // Example: interval 300 at time 1000 gives a deadline of 301000.
        checkResultRef.value = result to currentTimeMillis() + result.interval.seconds.inWholeMilliseconds
        notifyCheckResultChange(result)
    }

    /**
     * Only informs listeners and never touches checkResultRef; stop relies on that to announce an
     * empty result without storing it.
     */
    fun notifyCheckResultChange(result: CheckResult) {
        listenerRef.value?.onCheckResultUpdate(key, result)
        resultListenerRef.value?.invoke(result)
        if (result.status == CheckResponseStatus.ALLOWED) {
            listenerRef.value?.onSdkStateUpdate(SdkState.ALLOWED)
        } else if (result.status == CheckResponseStatus.DENIED) {
            listenerRef.value?.onSdkStateUpdate(SdkState.DENIED)
        }

        when (result.status) {
            CheckResponseStatus.ALLOWED -> updateProgress("Verification Complete")
            CheckResponseStatus.DENIED -> {
                // Each error code is formatted by SessionFormatErrorClosure and joined with
                // newlines. Null codes give empty progress text.
                val text = result.errorCodes?.joinToString("\n", transform = SessionFormatErrorClosure) ?: ""
                updateProgress(text)
            }
            else -> {}
        }
    }

    fun updateProgress(progress: String) {
        listenerRef.value?.onInfoUpdate(Pair("", progress))
    }

    fun updateResultListener(onCheckResult: ((CheckResult) -> Unit)?) {
        resultListenerRef.value = onCheckResult
    }

    internal fun updateListener(listener: StateListener) {
        // The first listener wins, and later calls leave it unchanged.
        listenerRef.compareAndSwap(expected = null, newValue = listener)
    }

    /**
     * Coordinates are stored as rounded millionths of a degree; for example, 51.5074 becomes
     * 51507400.
     */
    fun additionalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long) {
        val item = GpsItem(
            "",
            (latitude * 1e6).roundToInt(),
            (longitude * 1e6).roundToInt(),
            accuracy.toFloat(),
            "external",
            lastGpsTimestamp = timestamp
        )

        additionalGpsRef.value = (additionalGpsRef.value + item).freeze()
    }

    // Takes the collected points and atomically resets the set to empty
    fun additionalGps(): Set<GpsItem> {
        // Retries until the swap succeeds against the exact set read, so points added in between
        // are not lost to this call.
        val addGps = additionalGpsRef
        while (true) {
            val value = addGps.value
            if (value === addGps.compareAndSwap(value, emptySet())) {
                return value
            }
        }
    }

    /**
     * Settings are always copied. The check result, interval time, frequency mode and start time
     * come over only when the old session had a next interval check time.
     */
    fun copyFields(oldSession: Session) {
        // The old map is discarded, and the APP entry is left out so that appSendNeeded reports
        // true in the new session.
        lastSentByDataType.update { oldMap ->
            oldSession.lastSentByDataType.snapshot().filterKeys { it != CollectedDataType.APP }
        }
        customDataRef.value = oldSession.customData
        jurisdictionAreaRef.value = oldSession.jurisdictionAreaRef.value
        webVersionRef.value = oldSession.webClientVersion
        userAgentRef.value = oldSession.userAgent()
        timeoutRef.value = oldSession.timeoutRef.value
        apiHostRef.value = oldSession.apiHostRef.value
        clientConfigRef.value = oldSession.clientConfigRef.value
        oldSession.nextIntervalCheckTimeRef.value?.let {
            nextIntervalCheckTimeRef.value = oldSession.nextIntervalCheckTimeRef.value
            checkResultRef.value = oldSession.checkResultRef.value
            frequentModeEnabled.value = oldSession.frequentModeEnabled.value
            startTimestampRef.value = oldSession.startTimestampRef.value
        }
    }

    fun actualizeWorkFrequency(nextCheckInterval: Int) {
        // Called with the next check interval in seconds; it picks the period that workPeriod
        // returns.
        frequentModeEnabled.value = nextCheckInterval < CHECK_DELAY_LIMIT
    }

    fun workPeriod(): Duration {
        val seconds = if (frequentModeEnabled.value) {
            10
        } else {
            60
        }
        return seconds.seconds
    }

    fun gracePeriod(): Duration {
        return 60.seconds
    }

    /**
     * A missing type reads as 0, meaning never sent.
     */
    fun lastSent(type: CollectedDataType): Long {
        return lastSentByDataType.snapshot()[type] ?: 0L
    }

    fun lastSent(type: CollectedDataType, value: Long) {
        lastSentByDataType.set(type, value)
    }

    /**
     * True when APP was never sent or its stored time lies before now, so a future value postpones
     * the next send.
     */
    fun appSendNeeded(): Boolean {
        return lastSent(CollectedDataType.APP) < currentTimeMillis()
    }

    fun setTimeout(timeoutInMillis: Long) {
        timeoutRef.value = timeoutInMillis
    }

    fun jurisdictionArea(): JurisdictionArea? {
        return jurisdictionAreaRef.value
    }

    /**
     * An equal area is ignored, and so is a change on a started session that is still active. A
     * started but stopped session also clears its interval time and send times. isActive() here
     * may itself stop the session on idle or timeout, which then allows the change.
     */
    fun jurisdictionArea(newJA: JurisdictionArea?) {
        when {
            jurisdictionAreaRef.value == newJA ->
                logger.i("Jurisdiction area change ignored since the session already have same JA")
            hasStarted() -> when {
                isActive() -> logger.w("Jurisdiction area change ignored since the session is in progress")
                else -> {
                    jurisdictionAreaRef.value = newJA
                    nextIntervalCheckTimeRef.value = null
                    lastSentByDataType.update(SessionClearLastSentClosure)
                }
            }
            else -> jurisdictionAreaRef.value = newJA
        }
    }
}
