/*
 * Serializable item of three strings with no defaults, so decoding needs fileName, deviceId and
 * contentType.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignLogsRequestItem(
    val fileName: String,
    val deviceId: String,
    val contentType: String,
)
