/*
 * Serializable record of a backend version and an optional message, which is null when absent.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class DebugInfo(
    val backendVersion: String,
    val message: String? = null
)
