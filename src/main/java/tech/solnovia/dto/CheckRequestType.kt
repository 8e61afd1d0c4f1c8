package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Why a check is made; every type but INTERVAL goes through the forced check.
 */
@Serializable
enum class CheckRequestType {
    INTERVAL,
    FORCE,
    FORCE_CHANGE_IP,
    WAGERING_START,
    JURISDICTION_AREA;

    fun isForceCheck(): Boolean = this != INTERVAL

    /**
     * Only WAGERING_START counts as a first check; FORCE alone does not.
     */
    fun isFirstCheck(): Boolean = this == WAGERING_START
}
