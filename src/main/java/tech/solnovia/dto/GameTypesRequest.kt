/*
 * Serializable request with an optional client brand and jurisdiction area, both nullable.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class GameTypesRequest(
    val clientBrand: String?,
    val jurisdictionArea: JurisdictionArea?,
)
