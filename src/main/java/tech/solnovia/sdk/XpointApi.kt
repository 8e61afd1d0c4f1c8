package tech.solnovia.sdk

import java.io.IOException

import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.AppItem
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.ForceCheckStatusResponse
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.GameTypesResponse
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Items
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.JurisdictionAreaResponse
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.PcAppItem
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.PingResponse
import tech.solnovia.dto.SignLogsRequest
import tech.solnovia.dto.SignLogsResponse
import tech.solnovia.dto.WiFiItem

/**
 * The calls made to the API; session calls take a Session, the others take a clientKey and,
 * mostly, an apiHost.
 */
internal interface XpointApi {
    /**
     * Set user-agent for HTTP-requests
     */
    fun setUserAgent(userAgent: String)

    /**
     * Submits a ping request to the API and returns a PingResponse.
     *
     * @param request The ping request to be submitted.
     * @param clientKey The clientKey to submit.
     * @param maxAttempts Optional maximum number of attempts.
     * @return A PingResponse from the API.
     */
    suspend fun pingapi(request: PingRequest,clientKey: String, maxAttempts: Int? = null, apiHost: String): PingResponse
    /**
     * Checks the status of a request.
     *
     * @param request The common request data for the status check.
     * @return The status of the request as a CheckStatus object.
     */
    suspend fun checkStatus(session: Session, request: CommonRequest): CheckStatus

    /**
     * Sends GPS items.
     * @param item The items to be sent.
     * @return The response from the API.
     */
    suspend fun gps(session: Session, item: Items<GpsItem>): ApiResponse

    /**
     * Sends device info items.
     * @param item The items to be sent.
     * @return The response from the API.
     */
    suspend fun deviceinfo(session: Session, item: Items<DeviceItem>): ApiResponse

    /**
     * Sends batched cell items.
     * @param item The batched items to be sent.
     * @return The response from the API.
     */
    suspend fun cells(session: Session, item: BatchedItems<CellItem>): ApiResponse

    /**
     * Sends batched app items.
     * @param items The batched items to be sent.
     * @return The response from the API.
     */
    suspend fun app(session: Session, items: BatchedItems<AppItem>): ApiResponse

    /**
     * Sends batched Wi-Fi items.
     * @param items The batched items to be sent.
     * @return The response from the API.
     */
    suspend fun wifi(session: Session, items: BatchedItems<WiFiItem>): ApiResponse

    /**
     * Sends batched PC app items.
     * @param items The batched items to be sent.
     * @return The response from the API.
     */
    suspend fun pcapp(session: Session, items: BatchedItems<PcAppItem>): ApiResponse

    /**
     * Metrics request.
     */
    @Throws(IOException::class)
    suspend fun metrics(session: Session, request: MetricRequest): ApiResponse


    /**
     * Starts a forced check for the session; its status is then fetched with forceResult.
     */
    suspend fun initForce(session: Session, request: CommonRequest): ForceCheckInitResponse
    @Throws(IOException::class)
    suspend fun forceResult(session: Session, request: ForceCheckStatusRequest): ForceCheckStatusResponse

    /**
     * Resolves the routed environment host for the client.
     */
    suspend fun resolveRoutedEnvironment(clientKey: String, routingServiceUrl: String): String

    /**
     * Requests game types from the API.
     */
    suspend fun gameTypes(clientKey: String, request: GameTypesRequest, apiHost: String): GameTypesResponse

    /**
     * jurisdiction-area-dictionary
     */
    suspend fun jurisdictionAreaDictionary(clientKey: String, request: JurisdictionAreaDictionaryRequest, apiHost: String): JurisdictionAreaDictionaryResponse

    /**
     * jurisdiction-area
     */
    suspend fun jurisdictionArea(clientKey: String, request: JurisdictionAreaRequest, apiHost: String): JurisdictionAreaResponse

    /**
     * Asks whether logs should be sent for this device; the optional identifiers may be left null.
     */
    suspend fun shouldSendLogs(
        clientKey: String,
        deviceID: String,
        clientBrand: String? = null,
        userID: String? = null,
        platform: String? = null
    ): Boolean

    /**
     * Sends a client-side deny result; declared to throw IOException so callers on other platforms
     * see the failure as a checked exception.
     */
    @Throws(IOException::class)
    suspend fun submitMissingResult(clientKey: String, request: ClientSideDenyRequest, apiHost: String): ApiResponse

    /**
     * Returns the signing data needed before logs are uploaded.
     */
    @Throws(IOException::class)
    suspend fun signLogs(request: SignLogsRequest, apiHost: String): SignLogsResponse

    /**
     * Uploads raw log bytes; unlike shouldSendLogs, every identifier is required. Returns whether
     * the upload succeeded.
     */
    suspend fun sendLogs(
        logs: ByteArray,
        clientKey: String,
        deviceID: String,
        clientBrand: String,
        userID: String,
        platform: String
    ): Boolean
}
