/*
 * Session identity; the session manager also looks sessions up by copies whose sessionId is null.
 */
package tech.solnovia.sdk

data class SessionKey(
    val clientKey: String,
    val userId: String,
    val sessionId: String?,
    val clientBrand: String?,
    val environmentType: EnvironmentType,
)
