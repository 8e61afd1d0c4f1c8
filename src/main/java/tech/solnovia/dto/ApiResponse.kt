package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * debugInfo has no default, so decoding throws when that field is absent.
 */
@Serializable
data class ApiResponse (
    val debugInfo: DebugInfo
)
