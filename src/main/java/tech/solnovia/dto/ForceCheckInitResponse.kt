/*
 * Serializable response pairing debug details with a job id that may be absent or null.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class ForceCheckInitResponse(
    val jobId: String? = null,
    val debugInfo: DebugInfo
)
