/*
 * Fetches the jurisdiction areas that suit a client key. The closure first tries to refresh GPS
 * data with a ten-second work period, then takes the newest collected GPS item. It resolves the
 * client configuration from the split key to choose an API host, builds a ClientInfo for an
 * initial jurisdiction-area check and posts the request. The response's preferable and candidate
 * areas are converted to public API types.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.uuid
import tech.solnovia.dto.CheckPhase
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.SystemInfo


internal class CommonSdkFetchSuitableJurisdictionAreaClosure(
    private val sdk: CommonSdk,
    private val clientKey: String,
    private val clientBrand: String?
) : suspend (CoroutineScope) -> XpointSdkApi.JurisdictionAreas {
    override suspend fun invoke(scope: CoroutineScope): XpointSdkApi.JurisdictionAreas {
        // Any exception in this block, including one from checkIfInitiated, is only logged, so the
        // request still goes ahead with whatever GPS data was collected earlier.
        try {
            sdk.checkIfInitiated()
            val metricCollector = MetricCollector(sdk.services.currentTimeMillis)
            sdk.environment.actualizeGps(workPeriod = 10.seconds, metricCollector)
        } catch (e: Exception) {
            CommonSdk.logger.w("Actualization failed", e)
        }
        // most recent collected GPS item, if any
        val gps = sdk.environment.collectedData.getGpsItemsRepo().getItems(0)?.takeIf { it.isNotEmpty() }?.maxByOrNull { it.timestamp }
        // The first part of the split key is sent as clientKey, and the second supplies the
        // routing URL for the config lookup.
        val splitKey = EnvironmentType.splitRawKey(clientKey)

        val clientCfg = sdk.clientConfigService.getClientConfig(splitKey.first, splitKey.second.routingServiceURL)
        val apiBaseUrl = clientCfg.selectApiForJASelection(validationTimeout = 15.minutes)

        // This one id fills two ClientInfo fields, while another field gets its own fresh uuid().
        val jurisdictionAreaRequestUuid = uuid()

        val clientInfo = ClientInfo(
            uuid(),
            jurisdictionAreaRequestUuid,
            "no_user",
            sdk.environment.serialNumber(),
            SystemInfo(
                sdk.environment.platform,
                appVersionFull,
                null,
                appVersionFull
            ),
            sdk.environment.deviceInfo,
            clientBrand,
            null,
            CheckRequestType.JURISDICTION_AREA,
            CheckPhase.INITIAL,
            jurisdictionAreaRequestUuid
        )
        val response = sdk.xpointApi.jurisdictionArea(
            clientKey = splitKey.first,
            request = JurisdictionAreaRequest(
                clientInfo = clientInfo,
                gpsItems = gps?.let { listOf(it) } ?: emptyList()
            ),
            apiHost = apiBaseUrl
        )

        return XpointSdkApi.JurisdictionAreas(
            preferableArea = response.preferableArea?.toApiArea(),
            candidateAreas = response.candidateAreas.map { it.toApiArea() },
        )
    }
}
