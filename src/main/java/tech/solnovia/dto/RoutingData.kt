/*
 * Serializable pair of routing entries for the application and the portal.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class RoutingData(
    val application: RoutingEntry,
    val portal: RoutingEntry,
) {
    /**
     * This getter has no backing field, so it is not serialized, and it uses only application's
     * baseEntry.
     */
    val host: String
        get() = "https://${application.baseEntry}.geo-service.example"
}
