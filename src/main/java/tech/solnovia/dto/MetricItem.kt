/*
 * Pairs one MetricType with its Long value, serializable through kotlinx.serialization.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetricItem(
  val metric: MetricType,
  val value: Long
)
