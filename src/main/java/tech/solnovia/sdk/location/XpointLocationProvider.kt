/*
 * Declares the location and advertising-ID operations the SDK needs and leaves the backing service
 * to implementations. Location updates arrive as broadcast intents that handleLocationBroadcast
 * turns into locations, and error reports how the latest subscribe went.
 */
package tech.solnovia.sdk.location

import android.content.Context
import android.content.Intent
import android.location.Location

import co.touchlab.kermit.Logger

import com.google.android.gms.common.GooglePlayServicesRepairableException

/**
 * This provides access to location APIs to the SDK.
 *
 * :Inheritors - Google(in GoogleXpointLocationProvider)
 */
interface XpointLocationProvider {
    /**
     * A null value means no problem was recorded.
     */
    val error: String?
    fun subscribeLocationUpdates(
        updateIntervalMS: Long, fastestUpdateIntervalMS: Long
    )

    fun unsubscribeLocationUpdates()

    /**
     * Handles  location callback from the [FusedLocationProviderClient].
     */
    fun handleLocationBroadcast(intent: Intent): List<Location>

    @Throws(GooglePlayServicesRepairableException::class)
    fun serviceAvailability(context: Context, logger: Logger)

    fun isLocationEnabled(context: Context): Boolean

    /**
     * Gives the ID with its limit-tracking flag, or null. logInfoId receives the raw ID, which may
     * be null.
     */
    suspend fun getAdvertisingInfoTask(
        context: Context, logger: Logger, logInfoId: (info: String?) -> Unit
    ): Pair<String, Boolean>?
}
