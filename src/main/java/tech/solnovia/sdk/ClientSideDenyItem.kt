/*
 * Serializable record pairing a client key and environment type with a deny request.
 */
package tech.solnovia.sdk

import kotlinx.serialization.Serializable
import tech.solnovia.dto.ClientSideDenyRequest

@Serializable
data class ClientSideDenyItem(
    val clientKey: String, val request: ClientSideDenyRequest,
    val environmentType: EnvironmentType
)
