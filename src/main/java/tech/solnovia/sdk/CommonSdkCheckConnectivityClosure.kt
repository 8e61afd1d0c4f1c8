/*
 * Checks connectivity by validating a fixed key against the production routing URL, emits the
 * outcome, and on success tries to submit stored results.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

internal class CommonSdkCheckConnectivityClosure(private val sdk: CommonSdk) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Any failure of the key check counts as "not connected"
		val connected = try {
			sdk.clientConfigService.isClientKeyValid(
				"def",
				EnvironmentType.PROD.routingServiceURL
			)
		} catch (e: Throwable) {
			false
		}
		// Emitted on every run, false included.
		sdk.connectivityStatusFlow.emit(connected)
		if (connected) {
			sdk.trySubmitStoredResults()
		}
	}
}
