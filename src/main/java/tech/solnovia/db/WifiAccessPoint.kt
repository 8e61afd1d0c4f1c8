package tech.solnovia.db

import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import tech.solnovia.currentTimestamp
import tech.solnovia.dto.WiFiItem

/**
 * A Wi-Fi access point as stored, from a scan result or from the current connection.
 */
data class WifiAccessPoint(
    val bssid: String,
    val ssid: String,
    val isConnected: Boolean,
    val level: Int? = null,
    val frequency: Int? = null,
    val channelWidth: Int? = null,
    val centerFreq0: Int? = null,
    val centerFreq1: Int? = null,
    val capabilities: String? = null,
    val isHotSpot: Boolean? = null,
    val lastSeen: Long = currentTimestamp,
    val venueName: String? = null,
    val operatorFriendlyName: String? = null,
) : Record() {

    companion object {
        /**
         * venueName and operatorFriendlyName are CharSequence on ScanResult, so they become
         * strings. Null stays null.
         */
        fun toWifiAccessPoint(scanResult: ScanResult, isConnected: Boolean, isHotSpot: Boolean?) =
            WifiAccessPoint(
                bssid = scanResult.BSSID,
                ssid = scanResult.SSID,
                isConnected = isConnected,
                level = scanResult.level,
                frequency = scanResult.frequency,
                channelWidth = scanResult.channelWidth,
                centerFreq0 = scanResult.centerFreq0,
                centerFreq1 = scanResult.centerFreq1,
                capabilities = scanResult.capabilities,
                isHotSpot = isHotSpot,
                venueName = scanResult.venueName?.toString(),
                operatorFriendlyName = scanResult.operatorFriendlyName?.toString(),
            )

        /**
         * Only bssid, ssid, rssi and frequency come from the connection. The scan-only fields stay
         * null, and isConnected is always true.
         */
        fun toWifiAccessPoint(wifiInfo: WifiInfo) = WifiAccessPoint(
            bssid = wifiInfo.bssid,
            ssid = wifiInfo.ssid,
            isConnected = true,
            level = wifiInfo.rssi,
            frequency = wifiInfo.frequency,
        )

        /**
         * Arguments are positional, so their order must follow WiFiItem's parameters; swapping
         * same-typed Ints would still compile. timestamp and id come from Record.
         */
        fun toWifiItem(accessPoint: WifiAccessPoint, adId: String) = with(accessPoint) {
            WiFiItem(
                adId, bssid, isConnected, ssid, level, frequency, channelWidth, centerFreq0,
                centerFreq1, capabilities, isHotSpot, lastSeen, venueName, operatorFriendlyName,
                timestamp, id
            )
        }
    }
}
