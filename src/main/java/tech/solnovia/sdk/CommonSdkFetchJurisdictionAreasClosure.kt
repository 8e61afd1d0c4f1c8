/*
 * Fetches the jurisdiction area dictionary with a null brand. The API is chosen from the client
 * config of the key's environment, and each area is mapped to its public form.
 */
package tech.solnovia.sdk

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.dto.JurisdictionAreaDictionaryRequest

internal class CommonSdkFetchJurisdictionAreasClosure(
	private val clientKey: String,
	private val sdk: CommonSdk,
) : suspend (CoroutineScope) -> List<XpointSdkApi.JurisdictionArea> {
	override suspend fun invoke(scope: CoroutineScope): List<XpointSdkApi.JurisdictionArea> {
		val (key, env) = EnvironmentType.splitRawKey(clientKey)
		val api = sdk.clientConfigService.getClientConfig(
			key,
			env.routingServiceURL
		).selectApiForJASelection(
			15.toDuration(DurationUnit.MINUTES)
		)
		return sdk.xpointApi.jurisdictionAreaDictionary(
			key,
			JurisdictionAreaDictionaryRequest(null),
			api
		).jurisdictionAreas.map { area -> area.toApiArea() }
	}
}
