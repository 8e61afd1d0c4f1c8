/*
 * Holds one serializable string whose serialized key is base-entry, not baseEntry.
 */
package tech.solnovia.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class RoutingEntry(
    @SerialName("base-entry")
    val baseEntry: String,
)
