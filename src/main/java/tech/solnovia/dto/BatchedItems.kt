package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Rows are a Set, so duplicate items collapse and arrive in no guaranteed order.
 */
@Serializable
data class BatchedItems<I : Item>(
    val idType: String,
    val systemInfo: SystemInfo,
    val userKey: UserKey,
    val collectionId: String,
    val batchNumber: Int,
    val totalBatches: Int,
    val rows: Set<I>,
    val errors: List<String>,
)
