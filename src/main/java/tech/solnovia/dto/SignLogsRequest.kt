/*
 * Serializable wrapper with one field, requestList, whose serialized key matches that property
 * name.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignLogsRequest(
    val requestList: List<SignLogsRequestItem>,
)
