package tech.solnovia.db

import android.location.Location
import tech.solnovia.dto.GpsItem
import kotlin.math.roundToInt

/**
 * A location fix as stored: degrees, accuracy in metres, the provider and the fix time.
 */
data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String,
    val time: Long
) : Record() {

    companion object {
        /**
         * A null provider becomes an empty string because the field is non-null.
         */
        fun Location.toLocationInfo(): LocationInfo =
            LocationInfo(latitude, longitude, accuracy, provider ?: "", time)

        /**
         * Degrees scale to millionths: 55.7558261 becomes 55755826. Plus or minus 180 degrees
         * still fits in an Int.
         */
        fun LocationInfo.toGpsItem(adId: String): GpsItem = GpsItem(
            adId,
            (latitude * 1e6).roundToInt(),
            (longitude * 1e6).roundToInt(),
            accuracy,
            provider,
            lastGpsTimestamp = time,
            timestamp = timestamp,
            localId = id
        )
    }
}
