package tech.solnovia.sdk

import kotlinx.serialization.Serializable

/**
 * Status of a check: WAITING and IDLE are the SDK's own states, ALLOWED and DENIED come from the
 * check api.
 */
@Serializable
public enum class CheckResponseStatus {
    WAITING,
    IDLE,
    ALLOWED,
    DENIED;

    /**
     * WAITING, IDLE and DENIED all give false; only ALLOWED counts.
     */
    val allowed: Boolean get() = this == ALLOWED
}
