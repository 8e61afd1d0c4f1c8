/*
 * Serializable value pairing a jurisdiction area's string id with its name.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class JurisdictionArea(
  val id: String,
  val name: String
)
