/*
 * Wraps the fused location client and the advertising-ID client behind the XpointLocationProvider
 * contract. subscribeLocationUpdates builds a high-accuracy request and sends results to a pending
 * intent from LocationReceiver. The broadcast that arrives there is unpacked by
 * handleLocationBroadcast, and unsubscribeLocationUpdates removes updates for a pending intent
 * built the same way. The error property is the only shared state: each subscribe call resets it,
 * then may set it from the GPS state, a missing permission or a SecurityException, so callers read
 * it after subscribing.
 */
package tech.solnovia.sdk.location

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.DeadObjectException

import androidx.core.location.LocationManagerCompat

import co.touchlab.kermit.Logger

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.IOException

import tech.solnovia.data.LocationReceiver
import tech.solnovia.dto.CollectionError
import tech.solnovia.sdk.PermissionChecker

class GoogleXpointLocationProvider(private val appContext: Context) : XpointLocationProvider {
    /**
     * Holds the outcome of the latest subscribe call and can only be written inside this class.
     */
    override var error: String? = null
        private set
    /**
     * The client is built on first use, by a subscribe or unsubscribe call, not when this object
     * is created.
     */
    private val locationProvider by lazy {
        LocationServices.getFusedLocationProviderClient(appContext)
    }

    override fun subscribeLocationUpdates(updateIntervalMS: Long, fastestUpdateIntervalMS: Long) {
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, updateIntervalMS
        ).setMinUpdateIntervalMillis(fastestUpdateIntervalMS).build()

        // check if GPS is Enabled or Disabled
        error = if (!isLocationEnabled(appContext)) {
            "Location Service/ GPS is disabled in device"
        } else {
            null
        }
        // The permission check runs after the GPS check, so a denied permission replaces the GPS
        // message. With GPS off and permission granted, updates are still requested and the GPS
        // message stays.
        if (PermissionChecker(appContext).hasLocationPermissions) {
            try {
                // Updates go to a pending intent rather than a callback, so each delivery arrives
                // as a broadcast for handleLocationBroadcast.
                locationProvider.requestLocationUpdates(
                    locationRequest, with(LocationReceiver) { appContext.getLocationPendingIntent() }
                )
            } catch (e: SecurityException) {
                error = "Error creating location service" + e.message
            }
        } else {
            error = CollectionError.DENIED.description
        }
    }

    override fun unsubscribeLocationUpdates() {
        // Uses the same LocationReceiver helper as subscribe to build the pending intent whose
        // updates are removed.
        locationProvider.removeLocationUpdates(with(LocationReceiver) { appContext.getLocationPendingIntent() })
    }

    /**
     * Handles  location callback from the [FusedLocationProviderClient].
     */
    override fun handleLocationBroadcast(intent: Intent): List<Location> {
        val result = LocationResult.extractResult(intent)
        // Returns an empty list when the intent has no LocationResult or its location list is
        // null, so callers never get null.
        return if (LocationResult.hasResult(intent)
            && LocationResult.extractResult(intent)?.locations != null
        ) {
            result?.locations ?: emptyList()
        } else {
            emptyList()
        }
    }

    companion object{
       /**
        * Passed as the required version argument when checking Play services.
        */
       private const val GOOGLE_PLAY_SERVICES_VERSION = 13_000_000
    }

    @Throws(GooglePlayServicesRepairableException::class)
    override fun serviceAvailability(context: Context, logger: Logger) {
        // A missing Play services install is only logged. A repairable problem is not caught here,
        // so it reaches the caller as the annotation declares.
        try {
            GoogleApiAvailability.getInstance().verifyGooglePlayServicesIsAvailable(
                context, GOOGLE_PLAY_SERVICES_VERSION
            )
        } catch (e: GooglePlayServicesNotAvailableException) {
            logger.e("Google play services unavailable", e)
        }
    }

    override fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationEnabled = LocationManagerCompat.isLocationEnabled(locationManager)
        val providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Both checks must pass. For example, location turned on with the GPS provider off gives
        // false.
        return locationEnabled && providerEnabled
    }

    override suspend fun getAdvertisingInfoTask(
        context: Context, logger: Logger, logInfoId: (info: String?) -> Unit
    ): Pair<String, Boolean>? {
        return try {
            logger.d("Starting getAdvertisingInfoTask")
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val info = adInfo?.id
            logInfoId(info)
            // Gives null when there is no ID. Otherwise it pairs the ID with the limit-ad-tracking
            // flag, for example ("abc", false).
            info?.let { it to adInfo.isLimitAdTrackingEnabled }
        } catch (e: Throwable) {
            // DeadObjectException is left out of the error log but still handled below.
            if (e !is DeadObjectException) {
                logger.e(throwable = e) { e.message ?: "" }
            }
            // IOException and repairable errors give null. DeadObjectException and a missing
            // install give an empty ID with tracking marked as limited. Any other throwable,
            // including coroutine cancellation, is rethrown.
            when (e) {
                is IOException,
                is GooglePlayServicesRepairableException,
                -> null
                is DeadObjectException, is GooglePlayServicesNotAvailableException,
                 -> "" to true
                else -> throw e
            }
        }
    }
}
