/*
 * Serializable platform name with optional version strings, which default to null when absent from
 * input.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class SystemInfo(
    val platform: String,
    val mobileVersion: String? = null,
    val jsVersion: String? = null,
    val sdkVersion: String? = null,
)
