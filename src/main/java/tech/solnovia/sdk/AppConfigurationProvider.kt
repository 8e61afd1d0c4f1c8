/*
 * Deprecated contract for app settings; destroy defaults to doing nothing, so implementers may
 * skip it.
 */
package tech.solnovia.sdk

@Deprecated("use ConfigurationProvider")
interface AppConfigurationProvider {
    val client: String?
    var customData: String?

    val gameUrl: String?

    var userId: String?

    fun destroy() {}

}
