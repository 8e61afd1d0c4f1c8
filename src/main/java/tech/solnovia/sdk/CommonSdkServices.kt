/*
 * Groups the clock, delay, environment, API and optional client-config services that the SDK is
 * given.
 */
package tech.solnovia.sdk

import kotlin.time.Duration

internal interface CommonSdkServices {
    val clientConfigService: ClientConfigService?
    val currentTimeMillis: () -> Long
    val delayWrapper: suspend (Duration) -> Unit
    val environment: Environment
    val xpointApi: XpointApi
}
