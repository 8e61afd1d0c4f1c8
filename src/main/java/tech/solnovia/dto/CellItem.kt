/*
 * Serializable data record implementing Item, with mcc, mnc and localId nullable and timestamp
 * defaulting to currentTimestamp.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.currentTimestamp

/**
 * Properties with defaults (mcc, mnc, timestamp, localId) may be missing from input when decoding
 * with kotlinx serialization.
 */
@Serializable
data class CellItem(
    override val adId: String,
    val lac: Int,
    val cid: Int,
    val signalStrength: Int,
    val cellType: String,
    val lastSeen: Long,
    val elapsedRealtimeMillis: Long,
    val uptimeMillis: Long,
    val mcc: String? = null,
    val mnc: String? = null,
    val rfcn: Int,
    val psc: Int,
    override val timestamp: Long = currentTimestamp,
    override val localId: Long? = null,
) : Item
