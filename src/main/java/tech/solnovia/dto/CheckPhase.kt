package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the wire value.
 */
@Serializable
enum class CheckPhase {
    INITIAL,
    RECHECK
}
