package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * State of a force job; data holds the check status once the job is COMPLETED.
 */
@Serializable
data class ForceCheckStatusResponse(
    val jobStatus: ForceCheckStatus? = null,
    val data: CheckStatus? = null,
    val debugInfo: DebugInfo? = null,
    val jwt: String? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
