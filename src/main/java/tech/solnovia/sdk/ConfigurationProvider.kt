/*
 * Defines mutable user, game URL, client, brand and custom-data settings with a no-op destroy
 * hook.
 */
package tech.solnovia.sdk

interface ConfigurationProvider {
    var userId: String?
    var gameUrl: String?
    var client: String?
    fun destroy() {}

    var clientBrand: String?
    var customData: String?
}
