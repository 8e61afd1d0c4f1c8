/*
 * Serializable ping reply whose fields all default to null, so missing keys still decode.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class PingResponse(
    val code: CheckRequestType? = null,
    val debugInfo: DebugInfo? = null,
    val serverTime: Long? = null
)
