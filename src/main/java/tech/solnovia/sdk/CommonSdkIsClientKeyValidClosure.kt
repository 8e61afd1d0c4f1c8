/*
 * Checks a raw client key by splitting it into key and environment, then blocking the calling
 * thread on the service check.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.runBlocking

internal class CommonSdkIsClientKeyValidClosure(
    private val clientKey: String,
    private val sdk: CommonSdk
) : () -> Boolean {

    override operator fun invoke(): Boolean = runBlocking {
        val (key, envType) = EnvironmentType.splitRawKey(clientKey)
        sdk.clientConfigService.isClientKeyValid(key, envType.routingServiceURL)
    }

}
