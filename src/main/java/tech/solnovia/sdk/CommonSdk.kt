/*
 * Builds the shared core of the SDK: it wires the API client, state, pinger, config service,
 * session manager, sender, checker and scheduler around one single-threaded coroutine context,
 * then exposes both the older implicit-session calls and the newer session-object API over them.
 * The older calls read client key, user id, brand, custom data and environment from atomic
 * references and turn them into a SessionKey for one implicit session; the newer calls build
 * SessionKey values from their arguments and wrap them in session objects. Network calls run on
 * the "XpointApi" thread, either launched on apiInteractionScope or run blocking through doApiCall
 * and withCache. Lookup results for jurisdiction areas and game types are cached per key.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import co.touchlab.kermit.KotlinLogging
import co.touchlab.kermit.Severity
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.newSingleThreadContext
import tech.solnovia.AtomicReference
import tech.solnovia.CasMap
import tech.solnovia.currentTimestamp
import tech.solnovia.debounced
import tech.solnovia.freeze
import tech.solnovia.dto.MetricRequest

abstract class CommonSdk internal constructor(
        internal val services: CommonSdkServices
): XpointSdkExtendedApi {
    /**
     * Supplies the logger used throughout this class.
     */
    internal companion object: KLogging() {
        /**
         * A sixty-second span kept on the companion so code outside this instance can read it.
         */
        val JURISDICTION_CACHE_TIME = 60.seconds
    }

    /**
     * The implicit session's client key, with the environment suffix already split off by
     * updateClientKey; logout resets it to null.
     */
    internal val clientReference = AtomicReference<String?>(null)
    private val clientBrandReference = AtomicReference<String?>(null)
    internal val userIdReference = AtomicReference<String?>(null)
    internal val customDataReference = AtomicReference<String?>(null)
    /**
     * Holds the environment split from the raw client key; it starts at PROD and logout puts it
     * back to PROD.
     */
    internal val environmentTypeReference = AtomicReference(EnvironmentType.PROD)

    internal val environment = services.environment
    internal val xpointApi = services.xpointApi

    /**
     * One dedicated thread makes API work run one coroutine at a time, and the SupervisorJob keeps
     * a failing child coroutine from cancelling its siblings or the scope.
     */
    internal val apiInteractionContext =
        newSingleThreadContext("XpointApi") + SupervisorJob()
    internal val apiInteractionScope =
        CoroutineScope(apiInteractionContext)

    internal val listener = FlowBasedStateListener()
    /**
     * State pushes its changes to this listener, which backs the public StateFlows below.
     */
    internal val state = State(listener)

    private val serverTimeEstimator = ServerTimeEstimator()
    /**
     * Properties initialize in declaration order, so the estimator and pinger must exist before
     * the config service and sender that receive them.
     */
    private val pinger = Pinger(state, xpointApi, environment, serverTimeEstimator,
                                services.currentTimeMillis, apiInteractionContext)
    /**
     * An injected config service takes priority; only when the services object has none is the
     * default implementation built on this instance's state and pinger.
     */
    internal val clientConfigService = services.clientConfigService
        ?: ClientConfigServiceImpl(state, xpointApi, apiInteractionContext, pinger, services.currentTimeMillis)
    internal val clientSideDenySubmitter =
        ClientSideDenySubmitter(xpointApi, environment,
                                ::currentTimestamp, clientConfigService,
                                apiInteractionContext)
    /**
     * The trailing lambda runs when the session manager reports a client-side deny; it only
     * launches the submission on the API scope, so the manager's caller is never blocked by it.
     */
    internal val sessionManager =
        SessionManager(
            environment.platform,
            appVersionFull,
            environment.osVersion(),
            CommonSdkSerialNumberClosure(environment),
            services.currentTimeMillis,
            clientConfigService,
            CommonSdkNoActiveSessionsClosure(this)
        ) { session, result, reason ->
            apiInteractionScope.launch(block = CommonSdkSubmitClientSideDenyClosure(this@CommonSdk, session, result, reason))
        }
    internal val sender = Sender(xpointApi, environment, services.currentTimeMillis,
                                CommonSdkToServerTimeClosure(serverTimeEstimator), apiInteractionContext)

    /**
     * Unbounded, so the checker can send metrics into it without suspending; sendMetrics drains
     * it.
     */
    private val metricChannel = Channel<MetricRequest>(Channel.UNLIMITED).freeze()

    internal val checker = Checker(
        xpointApi, environment, metricChannel, services.currentTimeMillis, services.delayWrapper,
        apiInteractionContext
    )



    /**
     * Open so a subclass can supply its own executor in place of this default.
     */
    internal open val actionExecutor: ActionExecutor =
        ActionExecutorImpl(services.currentTimeMillis)
    /**
     * The two closures let the scheduler call back into sendMetrics and updateAndSend on this
     * instance.
     */
    internal val actionScheduler =
        ActionScheduler(environment, sender, checker, pinger,
                        CommonSdkSendMetricsClosure(this),
                        CommonSdkUpdateAndSendClosure(this), services.currentTimeMillis)

    val sdkStateFlow: StateFlow<SdkState>
        get() = listener.sdkStateFlow

    val checkResultFlow: StateFlow<CheckResult?>
        get() = listener.checkResultFlow

    val checkResultPairFlow: StateFlow<Pair<SessionKey?, CheckResult>>
        get() = listener.checkResultPairFlow

    val infoFlow: StateFlow<Pair<String, String>>
        get() = listener.infoFlow

    /**
     * Starts as true.
     */
    val connectivityStatusFlow = MutableStateFlow(true)

    /**
     * Id of the session started by wageringStart; null when no implicit session is running.
     */
    private val implicitSessionId = AtomicReference<String?>(null)

    /**
     * Key of the session last set through defaultSession or defaultSessionWithId; changing it
     * stops the previous default's periodic checker.
     */
    private val defaultSessionKeyRef = AtomicReference<SessionKey?>(null)
    /**
     * Each entry pairs the fetched value with a Long. Plain client-key entries and brand-specific
     * entries share this map, told apart by the key object.
     */
    private val availableAreasCache: CasMap<Any, Pair<List<XpointSdkApi.JurisdictionArea>, Long>> =
        CasMap.forCache()
    private val suitableAreasCache: CasMap<Any, Pair<XpointSdkApi.JurisdictionAreas, Long>> =
        CasMap.forCache()
    private val gameTypesCache: CasMap<Any, Pair<List<GameType>, Long>> = CasMap.forCache()
    /**
     * Assigned in the init block only after stored results are queued for submission, because a
     * val must be set once during construction.
     */
    internal val logSubmitter: LogSubmitter

    init {
        // The "native" user agent set here is replaced by updateUserAgent, which uses the "web"
        // prefix and appends a caller-supplied string.
        xpointApi.setUserAgent("xpoint-sdk-native/$appVersionFull " +
                               "${environment.platform}/${environment.osVersion()}")
        logger.d("-->> new sdk instance")

        // Network changes are debounced, then every active session is pinged
        val setNetworkResult = environment.setNetworkAvailabilityCallback(
            debounced(3.seconds) {
                // With a three-second debounce, a burst of network changes leads to one forced
                // ping per active session instead of one per change.
                logger.d("Network Watch: network changed - forcing ping")
                sessionManager.activeSessions().forEach {
                    actionScheduler.addSendPingAction(it, true)
                }
                apiInteractionScope.launch(block = CommonSdkCheckConnectivityClosure(this@CommonSdk))
            }
        )
        // A failed registration is logged and construction goes on; the SDK then simply does not
        // react to network changes.
        setNetworkResult.exceptionOrNull()?.let {
            logger.d("Network Watch: failed to start listen")
        }

        trySubmitStoredResults()
        logSubmitter = LogSubmitter(apiInteractionScope, xpointApi,
                                    deviceId(), environment.platform) {
            // Gives the log submitter a client key on demand: the implicit client key if set,
            // otherwise the key of the first active session, otherwise null.
            clientReference.value ?: sessionManager.activeSessions().firstOrNull()?.clientKey
        }
    }

    override fun enableAutoLogSubmission() {
        logSubmitter.enableSubmission()
    }

    /**
     * Runs on the API thread; any Throwable is logged as a warning so a failed resubmission cannot
     * escape the launched coroutine.
     */
    internal fun trySubmitStoredResults() = apiInteractionScope.launch {
        try {
            clientSideDenySubmitter.trySubmitStored()
        } catch (e: Throwable) {
            logger.w("Submission failed", e)
        }
    }

    internal fun setAdditionalListener(l: StateListener) {
        listener.setAdditionalListener(l)
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun start(onDone: () -> Unit, onFail: (String) -> Unit) {
        freeze()
        try {
            logger.d { "-->> init" }
            val clientKey = clientReference.value
            if (userIdReference.value != null && clientKey != null) {
                state.update(SdkState.LOGGED_CONNECTING)
            }

            val checkerInitializeTime = measureTimedValue {
                GlobalScope.launch {
                    try {
                        // Environment init failures are logged but do not stop the client-key
                        // check that follows.
                        environment.init()
                    } catch (e: Throwable) {
                        logger.e("Environment initialization failed", e)
                    }
                    // With no client key set, the literal "def" is passed in its place.
                    clientConfigService.isClientKeyValid(clientKey ?: "def",
                                                         environmentTypeReference.value
                                                             .routingServiceURL)
                }
            }
            logger.d {
                "Done checker initialization in " +
                "${checkerInitializeTime.duration.inWholeSeconds} seconds"
            }
            onDone()
        } catch (e: Throwable) {
            logger.e(e) { "Error on start" }
            // Any Throwable is reported to the caller as a string; a null message becomes the text
            // "null".
            onFail(e.message.toString())
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    protected fun runAsync(block: suspend CoroutineScope.() -> Unit) {
        // Puts the caller's block on the single API thread.
        apiInteractionScope.launch(block = CommonSdkRunAsyncClosure(block))
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun login(userId: String, client: String? = null, customData: String? = null) {
        // Wrapped so any failure reaches the caller as XpointSdkException.
        wrapExceptionIfNeeded(CommonSdkLoginClosure(userId, client, this, customData))
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun logout() {
        logger.d { "-->> logout" }

        userIdReference.value = null
        customDataReference.value = null
        clientReference.value = null
        clientBrandReference.value = null
        environmentTypeReference.value = EnvironmentType.PROD
        dropImplicitSession()
        state.update(SdkState.SLEEP_CONNECTED)
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun reconnect() {
        // Does nothing unless the state is a connection error; the check then runs with its third
        // argument set to true, unlike the check in start.
        if (state.sdkState.isConnectionError()) {
            GlobalScope.launch {
                clientConfigService.isClientKeyValid(clientReference.value ?: "def",
                                                     environmentTypeReference.value
                                                         .routingServiceURL,
                                                     true)
            }
        }
    }

    /**
     * Returns right after launching; the drain itself runs on the API thread. Every queued request
     * is sent against the given session, and a failed send is dropped so the remaining requests
     * are still sent.
     */
    internal suspend fun sendMetrics(session: Session) {
        apiInteractionScope.launch {
            while (!metricChannel.isEmpty) {
                val request = metricChannel.receive()
                try {
                    xpointApi.metrics(session, request)
                } catch (ignore: Throwable) {
                }
            }
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun wageringStart(
        onDone: (() -> Unit)? = null,
        onException: ((Exception) -> Unit)? = null,
        externalSessionId: String? = null,
        webClientVersion: String? = null
    ) {
        // Exceptions thrown inside go to onException rather than to the caller; only an exception
        // thrown by onException itself reaches wrapExceptionIfNeeded.
        wrapExceptionIfNeeded {
            try {
                // Throws when the client key or user id is missing or empty, so nothing is started
                // and onException receives the error.
                val newSessionKey = sessionKeyForImplicitSession(externalSessionId)
                val sess = sessionObject(newSessionKey)
                sess.webVersion(webClientVersion)
                    .customData(customDataReference.value)
                    .periodicChecker()
                    .start(CommonSdkIgnoreResultClosure)
                // Saved only after the periodic checker has started, so a failed start leaves any
                // earlier implicit session id in place.
                implicitSessionId.value = sess.sessionId()
                onDone?.invoke()
            } catch (e: Exception) {
                onException?.invoke(e)
            }
        }
    }

    /**
     * Null when no implicit session id is stored or the session manager no longer knows that id.
     */
    private fun implicitSession() =
        implicitSessionId.value?.let {
            sessionManager.getBy(it)
        }

    /**
     * Stops the session before clearing the id; the id is cleared even when no session was found.
     */
    internal fun dropImplicitSession() {
        implicitSession()?.stop()
        implicitSessionId.value = null
    }

    /**
     * Empty client keys and user ids count as missing; an empty brand turns into null, so "" and
     * null produce the same key.
     */
    private fun sessionKeyForImplicitSession(externalSessionId: String? = null): SessionKey {
        val implicitClientKey =
            clientReference.value?.takeIf { it.isNotEmpty() }
                ?: throw RuntimeException("Client key should be specified")
        val implicitUserId =
            userIdReference.value?.takeIf { it.isNotEmpty() } ?: throw UserIdNotSpecifiedException()

        val clientBrandValue =
            clientBrandReference.value?.takeIf { it.isNotEmpty() }
        val environmentValue = environmentTypeReference.value

        return SessionKey(implicitClientKey, implicitUserId,
                          externalSessionId, clientBrandValue,
                          environmentValue)
    }

    //region technical usage

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun checkResultWithJWT() =
        checkResult().let { result ->
            (result to result.jwt).freeze()
        }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun wageringEnd(
        onDone: (() -> Unit)? = null,
        onException: ((Exception) -> Unit)? = null
    ): Unit? {
        return wrapExceptionIfNeeded {
            try {
                logger.d { "-->> wageringEnd" }
                implicitSession()?.let {
                    it.stop()
                    // The session's ALLOWED / DENIED reach the listener, not State, so when State
                    // already holds LOGGED_CONNECTED the listener is told directly.
                    if (state.sdkState == SdkState.LOGGED_CONNECTED) listener.onSdkStateUpdate(SdkState.LOGGED_CONNECTED)
                    // Runs after the direct listener call in both cases, so State also ends at
                    // LOGGED_CONNECTED.
                    state.update(SdkState.LOGGED_CONNECTED)
                }
                implicitSessionId.value = null
                onDone?.invoke()
            } catch (e: Exception) {
                onException?.invoke(e)
            }
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun setExternalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long) =
        implicitSession()?.run {
            additionalGps(latitude, longitude, accuracy, timestamp)
        }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun liteCheck() = liteCheck(false)

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun liteCheck(force: Boolean): CheckResult = runBlocking {
        val sessionKeyForImplicitSession = sessionKeyForImplicitSession()
        val session =
            sessionManager.createOrGetForStarting(sessionKeyForImplicitSession, false).first
        session.customDataRef.value = customDataReference.value
        session.updateListener(listener)

        sessionObject(sessionKeyForImplicitSession).checkerLite().check(force)
    }

    internal open fun checkIfInitiated() {
        // The callback looks at every active session each time the environment asks for a send.
        environment.setScheduleSendCallback {
            sessionManager.activeSessions().forEach {
                // Sessions lacking this feature or a next check time are always sent. Example:
                // with a max interval of 60 the limit is 60000 ms, so a check due in 30000 ms
                // sends now and one due in 90000 ms is skipped.
                val maxInterval = it.clientConfig?.getIntFeature("send-max-interval")
                val nextIntervalCheckTime = it.nextIntervalCheckTime()
                // Sessions whose next check is at least the max send interval away are skipped
                if (nextIntervalCheckTime == null ||
                        maxInterval == null ||
                        nextIntervalCheckTime - services.currentTimeMillis() <
                            maxInterval.seconds.inWholeMilliseconds) {
                    actionScheduler.addSendInfoActionNow(it)
                }
            }
        }
        // Registered before this call so the callback is already in place when the environment
        // starts.
        environment.checkIfInitiated()
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun checkResult(): CheckResult {
        // Falls back to emptyCheckResult when no implicit session exists; the true argument is
        // passed through to lastResult.
        return implicitSession()?.lastResult(true)
            ?: emptyCheckResult
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun getAppStatus(): AppStatus {
        // The first Session entry describes the implicit fields, marked active when any session is
        // active; one more entry per active session follows, each marked active.
        val sessions = sessionManager.activeSessions()
        val hasActiveSession = sessions.isNotEmpty()
        return AppStatus(state.isLoggedIn(),
                         hasActiveSession,
                         appVersionFull,
                         host(clientReference.value ?: "def"),
                         AppStatus.Session(userIdReference.value,
                                            clientReference.value,
                                            clientBrandReference.value,
                                            customDataReference.value, hasActiveSession),
                         sessions.map {
                             AppStatus.Session(it.userId, it.clientKey, it.clientBrand,
                                               it.customData,true)
                         })
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateClientKey(clientKeyRaw: String) {
        // Splits the raw key into client key and environment; each part is stored only when it
        // differs from the current value.
        val (clientKey, environmentType) = EnvironmentType.splitRawKey(clientKeyRaw)

        if (clientReference.value != clientKey) {
            clientReference.value = clientKey
            // The state moves to connecting only on a real key change, while not logged in, and
            // when a non-blank user id is already set.
            if (!state.isLoggedIn() && !userIdReference.value.isNullOrBlank()) {
                state.update(SdkState.LOGGED_CONNECTING)
            }
        }

        if (environmentTypeReference.value != environmentType) {
            environmentTypeReference.value = environmentType
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateUserId(userId: String) {
        if (userIdReference.value != userId) {
            userIdReference.value = userId
            // Mirrors updateClientKey: a user id change moves the state to connecting only while
            // not logged in and with a non-blank client key.
            if (!state.isLoggedIn() && !clientReference.value.isNullOrBlank()) {
                state.update(SdkState.LOGGED_CONNECTING)
            }
        }
    }

    override fun version(): String {
        // Removes a trailing "+" plus digits, so "1.2.3+45" becomes "1.2.3"; a version without
        // that suffix is returned as is.
        return appVersionFull.replace("[+]\\d+$".toRegex(), "")
    }

    override fun buildVersion(): String {
        return appVersionFull
    }

    override fun updateUserAgent(userAgent: String) {
        val platform = environment.platform
        val osVersion = environment.osVersion()
        xpointApi.setUserAgent("xpoint-sdk-web/$appVersionFull $platform/$osVersion $userAgent")
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateClientBrand(clientBrand: String?) {
        // Null clears the brand; an empty string is rejected with RuntimeException.
        if (clientBrand != null && clientBrand == "") {
            throw RuntimeException("Client brand should be either null or non-empty string")
        }
        if (clientBrandReference.value != clientBrand) {
            clientBrandReference.value = clientBrand
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateCustomData(customData: String?) {
        if (customDataReference.value != customData) {
            customDataReference.value = customData
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun stop() {

    }

    //endregion
    internal suspend fun updateAndSend(session: Session, updateAnyway: Boolean) {
        // Coordinates and device info are refreshed before sending so the send carries current
        // data; updateAnyway forces both refreshes.
        environment.updateCoordinateInfoIfNeeded(
            updateAnyway,
            session.workPeriod(),
            session.metricCollector
        )

        environment.updateDeviceInfoIfNeeded(session.workPeriod(),
                                             updateAnyway,
                                             session.appSendNeeded(),
                                             session.metricCollector)
        // Network info goes along only on ANDROID and only when the session needs an app send.
        val broadcastNetworkInfo = environment.platform == "ANDROID" && session.appSendNeeded()
        sender.send(session, broadcastNetworkInfo)
        // The app send is scheduled only after the regular send has been handed to the sender.
        if (session.appSendNeeded()) {
            actionScheduler.addAppSendAction(session)
        }
    }

    /**
     * Blocks the caller and does not rewrap exceptions, unlike isClientKeyValid below.
     */
    override fun isClientKeyValidUnsafe(clientKey: String): Boolean =
        runBlocking(block = CommonSdkIsClientKeyValidUnsafeClosure(clientKey, this))

    override fun isClientKeyValid(clientKey: String): Boolean {
        return wrapExceptionIfNeeded(CommonSdkIsClientKeyValidClosure(clientKey, this))
    }

    override fun defaultSession(clientKey: String, userId: String): XpointSdkApi.Session {
        return defaultSession(clientKey, userId, null)
    }

    override fun defaultSession(
        clientKey: String, userId: String, clientBrand: String?
    ): XpointSdkApi.Session {
        // The session is only described here; updateDefaultSession records its key and stops the
        // old default.
        val session = session(clientKey, userId, clientBrand)
        updateDefaultSession(session)

        return session
    }

    override fun defaultSessionWithId(
        clientKey: String, userId: String, sessionId: String
    ): XpointSdkApi.Session {
        return defaultSessionWithId(clientKey, userId, sessionId, null)
    }

    override fun defaultSessionWithId(
        clientKey: String, userId: String, sessionId: String, clientBrand: String?
    ): XpointSdkApi.Session {
        val session = externalSession(clientKey, userId, sessionId, clientBrand)
        updateDefaultSession(session)

        return session
    }

    private fun updateDefaultSession(session: XpointSdkExtendedApi.Session) {
        // Rebuilds the key the same way session() does, splitting the client key into key and
        // environment, so the comparison below matches keys built there.
        val (clientKey, environmentType) =
            EnvironmentType.splitRawKey(session.clientKey())
        val sessionKey = SessionKey(
            clientKey,
            session.userId(),
            session.sessionId(),
            session.clientBrand(),
            environmentType
        )

        val old = defaultSessionKeyRef.value
        // Setting the same default again does nothing; a different key stops only the periodic
        // checker of the previous default.
        if (sessionKey != old) {
            old?.let {
                sessionObject(it).periodicChecker().stop()
            }
            defaultSessionKeyRef.value = sessionKey
        }
    }

    override fun defaultSession(): XpointSdkApi.Session? {
        return defaultSessionKeyRef.value?.let { sessionObject(it) }
    }

    override fun session(clientKey: String, userId: String): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, null, null)
    }

    override fun session(
        clientKey: String, userId: String, clientBrand: String?
    ): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, null, clientBrand)
    }

    override fun externalSession(
        clientKey: String, userId: String, externalSessionId: String
    ): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, externalSessionId, null)
    }

    override fun externalSession(
        clientKey: String,
        userId: String,
        externalSessionId: String,
        clientBrand: String?
    ): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, externalSessionId, clientBrand)
    }

    private fun session(
        clientKeyRaw: String,
        userId: String,
        externalSessionId: String?,
        clientBrand: String?
    ): XpointSdkExtendedApi.Session {
        // An empty brand becomes null here, matching sessionKeyForImplicitSession.
        val brand = clientBrand?.takeIf { it.isNotEmpty() }

        val (clientKey, environmentType) = EnvironmentType.splitRawKey(clientKeyRaw)
        // Nothing is started or registered here; the returned object only carries the key.
        return sessionObject(
            SessionKey(
                clientKey,
                userId,
                externalSessionId, brand,
                environmentType
            )
        )
    }

    override fun sessionById(sessionId: String): XpointSdkExtendedApi.Session? {
        // Returns null when the session manager has no session with this id; otherwise the object
        // is built from that session's key.
        return (sessionManager.getBy(sessionId) ?: return null).let {
            sessionObject(it.key)
        }
    }

    /**
     * A new wrapper is made on every call, so two calls with equal keys return different objects.
     */
    private fun sessionObject(key: SessionKey): CommonSdkSessionObjectClosure {
        return CommonSdkSessionObjectClosure(this, key).freeze()
    }

    override fun startDataCollection() {
        checkIfInitiated()
    }

    override fun stopPeriodicSessions() {
        // Stops every session the manager lists as active at the time of the call.
        sessionManager.activeSessions().forEach {
            it.stop()
        }
    }

    override fun activeSessions(): List<XpointSdkExtendedApi.Session> {
        return sessionManager.activeSessions().map { sessionObject(it.key) }
    }

    override fun deviceId(): String {
        return environment.serialNumber()
    }

    /**
     * Blocks the caller on the API thread until the host is resolved.
     */
    override fun host(clientKey: String): String =
        runBlocking(apiInteractionContext, CommonSdkHostClosure(clientKey, this))

    override fun loggingCallback(minSeverity: Severity, callback: (String) -> Unit) {
        // The severity and callback are handed to the logging library through the KotlinLogging
        // setup call.
        KotlinLogging.initLoggers(minSeverity, CommonSdkLoggingCallbackClosure(callback))
    }

    override fun connectionStatusCallback(callback: (Boolean) -> Unit) {
        state.setConnectionStatusCallback(callback)
    }

    /**
     * Blocks the caller; the lookup, fetch and storage of the pair with its Long are all done by
     * the cache closure.
     */
    private fun <Key, Value> withCache(
        cache: CasMap<Key, Pair<Value, Long>>,
        key: Key,
        block: () -> Value
    ): Value = runBlocking(block = CommonSdkWithCacheClosure(cache, key, this, block))

    override fun availableJurisdictionAreas(clientKey: String):
        List<XpointSdkApi.JurisdictionArea> =
            withCache(availableAreasCache, clientKey) {
                // Keyed by the bare client key, while the brand overload below uses a composite
                // key in the same map.
                doApiCall(CommonSdkFetchJurisdictionAreasClosure(clientKey, this))
            }

    override fun availableJurisdictionAreas(
        clientKey: String,
        clientBrand: String
    ): List<XpointSdkApi.JurisdictionArea> =
        withCache(availableAreasCache, keyOf(clientKey, clientBrand)) {
            doApiCall(CommonSdkFetchBrandJurisdictionAreasClosure(clientKey, this, clientBrand))
        }

    override fun availableGameTypes(
        clientKey: String, clientBrand: String?,
        area: XpointSdkApi.JurisdictionArea?
    ): List<GameType> =
        withCache(gameTypesCache, keyOf(clientKey, clientBrand, area?.id, area?.name)) {
            doApiCall(CommonSdkFetchGameTypesClosure(clientKey, this, area, clientBrand))
        }

    override fun suitableJurisdictionArea(
        clientKey: String,
        clientBrand: String?
    ): XpointSdkApi.JurisdictionAreas =
        withCache(suitableAreasCache, keyOf(clientKey, clientBrand)) {
            doApiCall(CommonSdkFetchSuitableJurisdictionAreaClosure(this, clientKey, clientBrand))
        }

    internal fun <T> doApiCall(apiCall: suspend CoroutineScope.() -> T): T {
        // The result and any failure come back out of runBlocking through these two references.
        val result = AtomicReference<T?>(null)
        val exception = AtomicReference<Throwable?>(null)
        // Blocks the caller until the call finishes on the API thread; calling from that same
        // thread would leave no thread to run it.
        runBlocking(apiInteractionContext, CommonSdkDoApiCallClosure(result, apiCall, exception))
        exception.value?.let {
            logger.e("Exception happened during api call", it)
            // Only the message is carried into the XpointSdkException that callers receive.
            throw XpointSdkException(it.message)
        }

        // The call's result must be non-null, since it is read back with !!.
        return result.value!!
    }

    internal fun <T> wrapExceptionIfNeeded(func: () -> T): T {
        // An XpointSdkException passes through unchanged, any other Exception is rewrapped with
        // its message, and Errors propagate untouched.
        return try {
            func()
        } catch (e: XpointSdkException) {
            throw e
        } catch (e: Exception) {
            throw XpointSdkException(e.message)
        }
    }


    /**
     * Open so a subclass can extend it; the base version hands over to the environment.
     */
    open fun doOnNoActiveSessions() {
        environment.doOnNoActiveSessions()
    }
}
