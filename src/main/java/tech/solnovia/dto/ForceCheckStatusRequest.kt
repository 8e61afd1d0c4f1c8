/*
 * Serializable request naming a job by id, with both fields required when decoded.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class ForceCheckStatusRequest(
    val jobId: String,
    val clientInfo: ClientInfo
)
