/*
 * Serializable wrapper holding a list of entries, each pairing a link with an expiration date.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignLogsResponse(
    val responseList: List<SignLogsResponseItem>
)
