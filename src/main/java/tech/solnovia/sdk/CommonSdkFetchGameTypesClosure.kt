/*
 * Fetches the game types for an optional jurisdiction area and brand. The key's environment yields
 * a client config, which picks an API for the area id. Type names that GameType.byName does not
 * recognize are dropped from the result.
 */
package tech.solnovia.sdk

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.JurisdictionArea

internal class CommonSdkFetchGameTypesClosure(
	private val clientKey: String,
	private val sdk: CommonSdk,
	private val area: XpointSdkApi.JurisdictionArea?,
	private val clientBrand: String?
) : suspend (CoroutineScope) -> List<GameType> {
	override suspend fun invoke(scope: CoroutineScope): List<GameType> {
		val (key, env) = EnvironmentType.splitRawKey(clientKey)
		val api = sdk.clientConfigService.getClientConfig(
			key,
			env.routingServiceURL
		).selectApiForJA(
			area?.id,
			15.toDuration(DurationUnit.MINUTES),
		)
		return sdk.xpointApi.gameTypes(
			key,
			GameTypesRequest(
				clientBrand,
				area?.run {
					JurisdictionArea(
						this.id,
						this.name
					)
				}
			),
			api
		).gameTypes.mapNotNull { gameTypeRaw -> GameType.byName(gameTypeRaw) }.toList()
	}
}
