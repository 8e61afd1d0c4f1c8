/*
 * Bundles a checkRequestId and ClientInfo with a list of MetricItem entries for kotlinx
 * serialization.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetricRequest(
  val checkRequestId: String,
  val clientInfo: ClientInfo,
  val metrics: List<MetricItem>
)
