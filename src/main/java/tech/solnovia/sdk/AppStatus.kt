/*
 * Serializable snapshot of app state (login and activity flags, version, API host, current
 * session, active sessions), encoded and decoded with kotlinx.serialization.
 */
package tech.solnovia.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The apiHost property maps to the serialized key "api host", which contains a space.
 */
@Serializable
data class AppStatus(
    val isLoggedIn: Boolean,
    val isActive: Boolean,
    val version: String,
    @SerialName("api host")
    val apiHost: String,
    val session: Session,
    val activeSessions: List<Session>,
) {
    /**
     * sessionId and jurisdictionArea default to null, so input without those keys still decodes.
     */
    @Serializable
    data class Session(
        val userId: String?,
        val client: String?,
        val clientBrand: String?,
        val customData: String?,
        val activeGame: Boolean,
        val sessionId: String? = null,
        val jurisdictionArea: XpointSdkApi.JurisdictionArea? = null,
    )
}
