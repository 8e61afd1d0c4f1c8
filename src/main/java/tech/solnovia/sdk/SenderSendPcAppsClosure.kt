/*
 * Exposes the api's pcapp call as a suspend function of session and batched PC app items, passing
 * both straight through.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.PcAppItem

internal class SenderSendPcAppsClosure(private val api: XpointApi) : suspend (Session, BatchedItems<PcAppItem>) -> ApiResponse {
    override suspend fun invoke(session: Session, items: BatchedItems<PcAppItem>): ApiResponse {
        return api.pcapp(session, items)
    }
}
