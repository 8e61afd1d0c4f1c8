/*
 * Adapts an AppConfigurationProvider to ConfigurationProvider. userId and customData read and
 * write straight through to it. client and gameUrl can be read but throw RuntimeException on any
 * assignment, and destroy is forwarded.
 */
package tech.solnovia.sdk

@Deprecated("Adapter between deprecated AppConfigurationProvider and ConfigurationProvider")
internal class ConfigurationProviderOnAppImpl(
    private val appConfigurationProvider: AppConfigurationProvider
) : ConfigurationProvider {
    override var client: String?
        get() = appConfigurationProvider.client
        set(_) {
            // Every assignment throws, even of null or of the current value, so nothing may set
            // client through this adapter.
            throw RuntimeException("client can't be updated")
        }
    override var userId: String?
        get() = appConfigurationProvider.userId
        set(value) {
            appConfigurationProvider.userId = value
        }
    override var gameUrl: String?
        get() = appConfigurationProvider.gameUrl
        set(_) {
            // The same rule as for client: reading works, and writing always throws.
            throw RuntimeException("game url can't be updated")
        }
    /**
     * The wrapped provider has no brand, so clientBrand reads as null (InMemoryConfigurationProvider
     * copies it from its base); writing it throws.
     */
    override var clientBrand: String?
        get() = null
        set(value) {
            throw RuntimeException("clientBrand can't be updated")
        }
    override var customData: String?
        get() = appConfigurationProvider.customData
        set(value) {
            appConfigurationProvider.customData = value
        }

    /**
     * Releasing this adapter releases the wrapped provider too.
     */
    override fun destroy() {
        appConfigurationProvider.destroy()
    }
}
