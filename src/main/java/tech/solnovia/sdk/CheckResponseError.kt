package tech.solnovia.sdk

import kotlinx.serialization.Serializable

/**
 * Error returned by check api
 */
@Serializable
public data class CheckResponseError(
        val code: Int,
        val description: String,
)
