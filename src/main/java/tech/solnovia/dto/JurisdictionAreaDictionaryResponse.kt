/*
 * Serializable response pairing a non-null list of JurisdictionArea entries with a non-null
 * DebugInfo.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class JurisdictionAreaDictionaryResponse(
    val jurisdictionAreas: List<JurisdictionArea>,
    val debugInfo: DebugInfo
)
