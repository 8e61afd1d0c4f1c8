/*
 * Exposes the api's wifi call as a suspend function of session and batched Wi-Fi items, returning
 * its response directly.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.WiFiItem

internal class SenderSendWifiClosure(private val api: XpointApi) : suspend (Session, BatchedItems<WiFiItem>) -> ApiResponse {
    override suspend fun invoke(session: Session, items: BatchedItems<WiFiItem>): ApiResponse {
        return api.wifi(session, items)
    }
}
