package tech.solnovia.data

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import co.touchlab.kermit.KLogging
import tech.solnovia.db.WifiAccessPoint
import tech.solnovia.dto.CollectionError
import tech.solnovia.dto.WiFiItem
import tech.solnovia.sdk.PermissionChecker

@Suppress("DEPRECATION")
class WifiInfoCapturer(
    private val context: Context?,
    private val wifiManager: WifiManager?,
    private val permissionChecker: PermissionChecker
) {

    private var error: String? = null

    @SuppressLint("MissingPermission")
    fun getWiFiItems(): Pair<Set<WiFiItem>?, String?> {
        // Both Wi-Fi state and location permissions are required; without either, no scan results
        // are returned at all.
        if (!permissionChecker.hasWifiStatePermission || !permissionChecker.hasLocationPermissions) {
            return null to CollectionError.DENIED.description
        }
        wifiManager ?: return null to CollectionError.NO_WIFI_MANAGER.description
        // Disabled Wi-Fi is only reported as the error string; any cached scan results are still
        // collected and returned with it.
        error = wifiManager.let {
            if (!it.isWifiEnabled) {
                "Wifi service is disabled in the device"
            } else {
                null
            }
        }
        val wifiInfo = wifiManager.connectionInfo
        val bssid = wifiInfo.bssid
        val items: MutableSet<WiFiItem> = wifiManager.scanResults.map {
            // The hotspot check runs only for the access point whose BSSID matches the current
            // connection; all others get null.
            val isHotSpot: Boolean? = if (it.BSSID == bssid) {
                isHotSpot()
            } else {
                null
            }
            WifiAccessPoint.toWifiItem(
                WifiAccessPoint.toWifiAccessPoint(
                    scanResult = it,
                    isConnected = it.BSSID == bssid,
                    isHotSpot = isHotSpot
                ),
                ""
            )
        }.toMutableSet()
        // The connected access point may be missing from the scan results, so it is added from
        // connectionInfo when a BSSID is known.
        if (items.find { it.isConnected } == null && wifiInfo.bssid != null) {
            runCatching { WifiAccessPoint.toWifiItem(WifiAccessPoint.toWifiAccessPoint(wifiInfo), "") }
                .onFailure {
                    logger.w(it) { "" }
                    // On failure, the list without the connected entry is returned, and the
                    // exception message replaces any disabled-Wi-Fi error.
                    return items to it.message
                }
                .onSuccess(items::add)
        }

        return items to error
    }

    @SuppressLint("MissingPermission")
    fun startScan() {
        if (!permissionChecker.hasWifiStatePermission || !permissionChecker.hasLocationPermissions) {
            // Here the error is only stored; no scan is requested.
            error = "Wifi Scan can not be performed due to permission issue"
            return
        }
        wifiManager ?: return
        wifiManager.startScan()
        logger.d("Wifi scan requested")
    }

    companion object : KLogging()

    /**
     * A metered active network is what is reported as a hotspot. This returns null if the context
     * is absent or the lookup throws.
     */
    private fun isHotSpot(): Boolean? {
        return runCatching {
            context?.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered
        }.getOrNull()
    }
}
