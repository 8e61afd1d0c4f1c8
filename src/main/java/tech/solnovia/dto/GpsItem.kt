package tech.solnovia.dto

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import tech.solnovia.currentTimestamp

/**
 * One location fix; latitude and longitude in millionths of a degree, accuracy in metres.
 */
@Serializable
data class GpsItem(
    override val adId: String,
    val latitude: Int,
    val longitude: Int,
    val accuracy: Float,
    val provider: String,
    val lastGpsTimestamp: Long,
    @Required
    override val timestamp: Long = currentTimestamp,
    override val localId: Long? = null
) : Item
