/*
 * Fetches the jurisdiction areas for one client brand. The raw client key is split into key and
 * environment, and the client config for that environment picks the API to call. The dictionary
 * response is then mapped to public area objects.
 */
package tech.solnovia.sdk

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.dto.JurisdictionAreaDictionaryRequest

internal class CommonSdkFetchBrandJurisdictionAreasClosure(
	private val clientKey: String,
	private val sdk: CommonSdk,
	private val clientBrand: String
) : suspend (CoroutineScope) -> List<XpointSdkApi.JurisdictionArea> {
	override suspend fun invoke(scope: CoroutineScope): List<XpointSdkApi.JurisdictionArea> {
		val (key, env) = EnvironmentType.splitRawKey(clientKey)
		val api = sdk.clientConfigService.getClientConfig(
			key,
			env.routingServiceURL
		).selectApiForJASelection(
			15.toDuration(DurationUnit.MINUTES)
		)
		// The split key, not the raw clientKey, is sent with the request.
		return sdk.xpointApi.jurisdictionAreaDictionary(
			key,
			JurisdictionAreaDictionaryRequest(clientBrand),
			api
		).jurisdictionAreas.map { area -> area.toApiArea() }
	}
}
