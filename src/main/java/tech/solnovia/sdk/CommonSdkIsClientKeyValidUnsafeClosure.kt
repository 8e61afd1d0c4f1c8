/*
 * Suspending check of a raw client key: it is split into key and environment, and any split or
 * service failure reaches the caller.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

internal class CommonSdkIsClientKeyValidUnsafeClosure(
    private val clientKey: String,
    private val sdk: CommonSdk
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val (key, envType) = EnvironmentType.splitRawKey(clientKey)
        return sdk.clientConfigService.isClientKeyValid(key, envType.routingServiceURL)
    }

}
