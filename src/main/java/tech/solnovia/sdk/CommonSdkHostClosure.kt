package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.minutes

internal class CommonSdkHostClosure(
    private val clientKey: String,
    private val sdk: CommonSdk
) : suspend (CoroutineScope) -> String {

    // Any failure while resolving the API host falls back to "no host"
    override suspend fun invoke(scope: CoroutineScope): String =
        try {
            // The raw key is split into key and environment; splitting failures are caught
            // below and also yield "no host".
            val (key, envType) = EnvironmentType.splitRawKey(clientKey)
            sdk.clientConfigService
                .getClientConfig(key, envType.routingServiceURL)
                .selectApiForJA(null, 1.minutes)
        } catch (e: Throwable) {
            "no host"
        }

}
