/*
 * Serializable request body; when decoded, a missing failureReason becomes "Undefined" and a
 * missing nextCheckInterval becomes 0.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClientSideDenyRequest(
    val failureReason: String = "Undefined",
    val nextCheckInterval: Int = 0,
    val clientInfo: ClientInfo,
    val clientTimestamp: Long,
    val errorCode: Int
)
