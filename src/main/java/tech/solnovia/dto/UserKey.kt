/*
 * Serializable key of device and user IDs, where brand and jurisdiction may be omitted.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserKey(
    val deviceId: String,
    val userId: String,
    val clientBrand: String? = null,
    val jurisdictionArea: JurisdictionArea? = null,
)
