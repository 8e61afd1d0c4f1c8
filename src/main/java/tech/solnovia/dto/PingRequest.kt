/*
 * Serializable ping request body that carries only the client's info.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class PingRequest(
    val clientInfo: ClientInfo,
)
