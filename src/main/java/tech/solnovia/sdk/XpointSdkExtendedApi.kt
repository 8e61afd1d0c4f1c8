package tech.solnovia.sdk

/**
 * Extension of Xpoint SDK
 */
interface XpointSdkExtendedApi : XpointSdkApi {

    /**
     * Returns a build identifier, declared separately from version() in the base interface.
     */
    fun buildVersion(): String

    /**
     * Session with additional parameters
     */
    interface Session : XpointSdkApi.Session {

        /**
         * Sets userAgent obtained from web browser
         */
        fun userAgent(userAgent: String?): XpointSdkApi.Session

        /**
         * Sets webVersion obtained from web browser
         */
        fun webVersion(webVersion: String?): XpointSdkApi.Session

        /**
         * Additional GPS coordinates to be used in check action
         * additionally to automatically collected.
         */
        fun additionalGps(latitude: Double,
                          longitude: Double,
                          accuracy: Double,
                          timestamp: Long)

    }


    /**
     * Stops all periodic checking sessions
     */
    fun stopPeriodicSessions()

    /**
     * Activates auto log submission
     */
    fun enableAutoLogSubmission()

    /**
     * Creates session with external session id
     */
    fun externalSession(clientKey: String, userId: String, externalSessionId: String): Session
    /**
     * Same as the three-argument overload, and also sets the clientBrand of the session.
     */
    fun externalSession(clientKey: String, userId: String, externalSessionId: String, clientBrand: String?): Session
    /**
     * Creates session with specified characteristics
     */
    fun session(clientKey:String, userId: String): Session
    /**
     * Same as the two-argument overload, and also sets the clientBrand of the session.
     */
    fun session(clientKey:String, userId: String, clientBrand: String?): Session
    


    /**
     * Returns session by session's id
     */
    fun sessionById(sessionId: String): Session?

    /**
     * @returns list of active sessions
     */
    fun activeSessions(): List<Session>

    /**
    Returns false if provided clientKey isn't good
    */
    @Throws(InterruptedException::class)
    fun isClientKeyValidUnsafe(clientKey :String) : Boolean
}
