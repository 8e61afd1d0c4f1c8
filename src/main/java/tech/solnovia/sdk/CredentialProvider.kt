/*
 * Wraps a ConfigurationProvider in an InMemoryConfigurationProvider and exposes userId, client,
 * gameUrl and customData as properties. Each property reads and writes that in-memory layer.
 * isUserDefined is true only while userId is non-null.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging

@Deprecated(message = "Use safetyNetApiKey and configurationProvider directly")
class CredentialProvider(
    internal val safetyNetApiKey: String = "",
    internal val configurationProvider: ConfigurationProvider
) {
    private companion object : KLogging()

    /**
     * Accepts the deprecated AppConfigurationProvider by wrapping it in
     * ConfigurationProviderOnAppImpl, which then goes to the primary constructor.
     */
    constructor(safetyNetApiKey: String = "", appConfigurationProvider: AppConfigurationProvider) : this(
        safetyNetApiKey,
        ConfigurationProviderOnAppImpl(appConfigurationProvider)
    )

    /**
     * Built once at construction, with configurationProvider as its base. Every property below
     * goes through this object, not configurationProvider directly.
     */
    internal val config = InMemoryConfigurationProvider(base = configurationProvider)

    var userId: String?
        get() = config.userId
        set(value) {
            config.userId = value
        }
    val isUserDefined: Boolean
        get() = userId != null

    var client: String?
        get() = config.client
        set(value) {
            config.client = value
        }
    var gameUrl: String?
        get() = config.gameUrl
        set(value) {
            config.gameUrl = value
        }

    var customData: String?
        get() = config.customData
        set(value) {
            config.customData = value
        }
}
