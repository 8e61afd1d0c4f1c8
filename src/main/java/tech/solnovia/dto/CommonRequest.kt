/*
 * Serializable request body that carries only clientInfo, which has no default value.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommonRequest(
    val clientInfo: ClientInfo
)
