/*
 * Gathers a snapshot of device, app and environment properties into a DeviceItem. The time zone
 * offset, locale and package name are read once when the provider is built, and the screen
 * resolution and app version are read lazily on first use. Every other field is read fresh on each
 * getDeviceItem call, from Build, global settings, location, connectivity, RootChecker, UsbChecker
 * and the attestation provider. Only the ad-tracking lookup is bounded by a timeout, and it falls
 * back to "limited" when that lookup fails or runs out of time.
 */
package tech.solnovia.data

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import co.touchlab.kermit.KLogging
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeout
import tech.solnovia.dto.DeviceItem
import tech.solnovia.sdk.AaidProvider
import tech.solnovia.sdk.AttestationStatusProvider

internal class DeviceItemProvider(private val context: Context,
                                  private val aaidProvider: AaidProvider,
                                  private val attestationStatusProvider: AttestationStatusProvider,
                                  private val connectivityManager: ConnectivityManager?,
                                  ) {
    /**
     * Created once per provider and reused, but each checkDevice call repeats all of its file and
     * package lookups.
     */
    private val rootChecker = RootChecker(context)

    /**
     * The offset is in minutes from UTC at construction time and includes any daylight saving in
     * effect then; for example, UTC+5:30 gives 19800000 ms, which becomes 330. It is not refreshed
     * if the zone changes later.
     */
    private val timeOffset = Calendar.getInstance()
        .let { TimeUnit.MILLISECONDS.toMinutes(it.timeZone.getOffset(it.timeInMillis).toLong()).toInt() }

    /**
     * language on device, for example "en_US"
     */
    private val language = Locale.getDefault().let { "${it.language}_${it.country}" }

    /**
     * Screen resolution in `width x height` format
     */
    private val screenResolution by lazy {
        // Raw pixel counts from the display metrics at first access, for example "1080x2400" in
        // portrait. The value is then fixed for this instance even if the orientation changes.
        context.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }
    }

    /**
     * Application package name
     */
    private val applicationPackage = context.packageName

    /**
     * Application version
     */
    private val applicationVersion by lazy {
        // Any lookup failure is logged and turns into an empty string rather than propagating out
        // of getDeviceItem.
        runCatching {
            // versionName can itself be null, which is why getDeviceItem also applies ?: "".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.onFailure {
            logger.w(it) { "Problems during application version search" }
        }.getOrDefault("")
    }

    /**
     * Provides [DeviceItem] object
     */
    suspend fun getDeviceItem(): DeviceItem {
        // adId and jwsResult are left empty here. The suspend point
        // is isTrackingLimited, which can delay the result by up to AAID_PROVIDER_TIMEOUT.
        return DeviceItem(
            adId = "",
            appPackage = applicationPackage,
            appVersion = applicationVersion ?: "",
            osVersion = Build.VERSION.RELEASE,
            fingerprint = Build.FINGERPRINT,
            brand = Build.BRAND,
            lang = language,
            limitAdTracking = isTrackingLimited(),
            model = Build.MODEL,
            resolution = screenResolution,
            sdkVersion = "5.0.0+8195",
            timeOffset = timeOffset,
            devEnabled = isPreferenceEnabled(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
            vpnConnected = vpnConnected,
            jwsResult = "",
            integrityJwsResult = attestationStatusProvider.getPlayIntegrityApiToken(),
            manufacter = Build.MANUFACTURER,
            product = Build.PRODUCT,
            device = Build.DEVICE,
            board = Build.BOARD,
            apiLevel = Build.VERSION.SDK_INT,
            tags = Build.TAGS,
            adbEnabled = isPreferenceEnabled(Settings.Global.ADB_ENABLED),
            mockEnabled = checkMockLocation(),
            checks = rootChecker.checkDevice(),
            hasUsbConnection = UsbChecker.isUsbConnected(context),
            isCharging = UsbChecker.isUsbPluggedIn(context),
        )
    }

    /**
     * Picks the most precise last-known fix across enabled providers and reports whether it was
     * mocked. Both branches compare with true, so the result is false rather than null when no
     * provider has a fix.
     */
    private fun checkMockLocation(): Boolean? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var bestLocation: Location? = null
        for (provider in locationManager.getProviders(true)) {
            locationManager.getLastKnownLocation(provider)?.let { location ->
                if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                    // A smaller accuracy value is a tighter radius, so a 5 m fix replaces a 30 m
                    // one.
                    bestLocation = location
                }
            }
        }
        // isMock exists from API 31; older releases only offer isFromMockProvider.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bestLocation?.isMock == true
        } else {
            bestLocation?.isFromMockProvider == true
        }
    }

    /**
     * @return true if VPN network is active
     */
    private val vpnConnected: Boolean
        get() = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false

    /**
     * @return true if limit ad tracking preferences enabled or the value could not be fetched
     */
    private suspend fun isTrackingLimited() = runCatching {
        // After 5000 ms withTimeout throws, and runCatching turns that, or any provider error,
        // into the default true.
        withTimeout(AAID_PROVIDER_TIMEOUT) {
            aaidProvider.isLimitAdTrackingEnabled()
        }
    }.getOrDefault(true) // if some problems occurred consider that is was limited

    /**
     * @return true if global preference [preferenceName] enabled
     */
    private fun isPreferenceEnabled(preferenceName: String): Boolean {
        // A missing setting reads as 0, so only an explicit value of 1 counts as enabled.
        return Settings.Global.getInt(context.contentResolver, preferenceName, 0) == 1
    }

    /**
     * Supplies the logger used when the version lookup fails.
     */
    companion object: KLogging() {
        /**
         * Timeout for fetching AAID token
         */
        private const val AAID_PROVIDER_TIMEOUT = 5000L
    }
}
