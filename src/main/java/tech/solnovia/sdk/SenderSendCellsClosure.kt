/*
 * Exposes the api's cells call as a suspend function of session and batched cell items, returning
 * its response directly.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.CellItem

internal class SenderSendCellsClosure(private val api: XpointApi) : suspend (Session, BatchedItems<CellItem>) -> ApiResponse {
    override suspend fun invoke(session: Session, items: BatchedItems<CellItem>): ApiResponse {
        return api.cells(session, items)
    }
}
