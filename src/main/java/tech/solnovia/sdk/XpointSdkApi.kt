package tech.solnovia.sdk

import co.touchlab.kermit.Severity
import kotlinx.serialization.Serializable

/**
 * Definition of Xpoint SDK
 */
interface XpointSdkApi {

    /**
     * Checker takes check status
     */
    interface Checker {

        /**
         * Performs checking and returns result
         * @return [CheckResult]
         */
        @Throws(XpointSdkException::class)
        fun check(): CheckResult

        /**
         * Performs checking and returns result
         * @param force if false allows to returns
         * cached result
         *
         * @return [CheckResult]
         */
        @Throws(XpointSdkException::class)
        fun check(force: Boolean): CheckResult
    }

    /**
     * PeriodicChecker allows to check jurisdiction status periodically
     */
    interface PeriodicChecker {

        /**
         * @return true if is active
         */
        fun isActive(): Boolean

        /**
         * Callback is used to return results of periodic  checking
         */
        fun resultCallback(onCheckResult: (CheckResult) -> Unit)

        /**
         * Starts checker
         */
        fun start(onCheckResult: (CheckResult) -> Unit)

        /**
         * Stops checker
         */
        fun stop()

        /**
         * Timeout in milliseconds
         */
        fun timeout(timeoutInMillis: Long): PeriodicChecker

        /**
         * @returns results of last checking
         */
        fun lastResult(): CheckResult
    }

    /**
     * Session defines key checking characteristics
     */
    interface Session {

        /**
         * Sets session customData
         */
        fun customData(customData: String?): Session

        /**
         * Sets jurisdiction area
         */
        fun jurisdictionArea(area :JurisdictionArea?): Session

        /**
         * Unique constant id provided by app client
         */
        fun userId(): String

        /**
         * Unique constant ClientKey
         */
        fun clientKey(): String

        /**
         * SessionId used to identify check request
         */
        fun sessionId(): String

        /**  used  to fill Xpoint backend custom data  */
        fun customData(): String?

        /** ClientBrand of the session. */
        fun clientBrand(): String?

        /** Jurisdiction area of the session.*/
        fun jurisdictionArea(): JurisdictionArea?

        /**
         * Returns checker.
         * @return [Checker]
         */
        fun checker(): Checker

        /**
         * Returns lite checker.
         *
         * @return [Checker]
         */
        fun checkerLite(): Checker

        /**
         * Returns periodic checker.
         *
         * @return [PeriodicChecker]
         */
        fun periodicChecker(): PeriodicChecker

        /**
         * Deletes session
         */
        fun deleteSession()
    }

    /**
     * JurisdictionArea identifier of jurisdiction area including state, province,
     * country, and/or any other region code.
     */
    @Serializable
    data class JurisdictionArea(
        val id: String,
        val name: String,
    )

    /**
     * Preferable jurisdiction area and list of candidate areas
     */
    @Serializable
    data class JurisdictionAreas(
        val preferableArea: JurisdictionArea?,
        val candidateAreas: List<JurisdictionArea>
    )

    /**
     * @return version of SDK
     */
    fun version() : String

    /**
     * Initializes background data collection
     */
    fun startDataCollection()

    /**
     * Creates default session specific to SDK.
     */
    fun defaultSession(): Session?

    /**
     * Creates a session for the given clientKey and userId, with no clientBrand argument.
     */
    fun defaultSession(clientKey: String, userId: String): Session

    /**
     * Same as the two-argument overload, and also sets the clientBrand that clientBrand() returns.
     */
    fun defaultSession(clientKey: String, userId: String,  clientBrand: String?): Session

    /**
     * Creates a session whose sessionId is supplied by the caller rather than generated, so
     * sessionId() returns this value.
     */
    fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String): Session
    /**
     * Same as the three-argument overload, and also sets the clientBrand of the session.
     */
    fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String, clientBrand: String?): Session

    /**
     * @return deviceId
     */
    fun deviceId(): String

    /**
     * List of available jurisdiction area for provided clientKey
     */
    @Throws(XpointSdkException::class)
    fun availableJurisdictionAreas(clientKey: String): List<JurisdictionArea>
    /**
     * Same as the single-argument overload, with the areas looked up for the given clientBrand as
     * well as clientKey.
     */
    @Throws(XpointSdkException::class)
    fun availableJurisdictionAreas(clientKey: String,  clientBrand: String ): List<JurisdictionArea>

    /**
     * Lists the game types for a clientKey and clientBrand within one jurisdiction area, usually
     * one returned by availableJurisdictionAreas. Failures are reported as XpointSdkException.
     */
    @Throws(XpointSdkException::class)
    fun availableGameTypes(clientKey: String,  clientBrand: String?, area: JurisdictionArea?): List<GameType>
    
    /**
       Returns preferable and candidate jurisdiction areas
    */
    @Throws(XpointSdkException::class)
    fun suitableJurisdictionArea(clientKey: String, clientBrand: String?) : JurisdictionAreas

    /**
     * @return host
     */
    @Throws(InterruptedException::class)
    fun host(clientKey: String): String

    /**
     * Provides callback to receive logging events
     */
    fun loggingCallback(minSeverity: Severity, callback: (String) -> Unit)

    /**
     * Provides callback to receive connection status updates.
     */
    fun connectionStatusCallback(callback: (Boolean) -> Unit)

    /**
     * Updates user agent
     * @param userAgent new user agent string
     */
    fun updateUserAgent(userAgent: String)
    
    /**
     * Validates that clientKey is correct
     * @param clientKey key used to identify client
     * @return true if clientKey is valid
    */
    @Throws(XpointSdkException::class)
    fun isClientKeyValid(clientKey: String) : Boolean
}
