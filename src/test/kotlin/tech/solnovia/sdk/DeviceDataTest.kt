package tech.solnovia.sdk

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.Probes.rows
import tech.solnovia.sdk.Probes.str
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY
import tech.solnovia.sdk.SdkTestSupport.app

@RunWith(AppTestRunner::class)
class DeviceDataTest {
    @Test
    fun collectedDataIsSentForTheSessionAndCollectionStopsWithTheLastSession() {
        val sdk = SdkTestSupport.sdk()
        // A USB charger as Android reports it; the code listens for a hidden action name instead.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        val session = sdk.session(CLIENT_KEY, "collector", BRAND)
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        // Latitude is stored as degrees times 1e6: 40.2206 gives 40220600.
        assertEquals(listOf(40220600), sdk.environment.collectedData.getGpsItemsRepo().getItems(0)!!.map { it.latitude })
        // Sent as provider "external" with the device's fused fixes.
        session.additionalGps(40.7357, -74.1724, 8.0, System.currentTimeMillis())

        val periodic = session.periodicChecker()
        var result: CheckResult? = null
        periodic.start { result = it }
        // Waits up to 60 s for both an allowed result and the app rows.
        eventually(60) { result?.status == CheckResponseStatus.ALLOWED && rows("app").isNotEmpty() }

        // The fused fix gives 40220600, and the app's point at 40.7357 gives 40735700.
        assertEquals(setOf("fused" to "40220600", "external" to "40735700"), rows("gps").map { it.str("provider") to it.str("latitude") }.toSet())
        assertEquals(listOf("02:00:00:00:00:01"), rows("wifi").map { it.str("bssid") })
        // The cell is read from the cached and the fresh list; one item per cell is sent.
        assertEquals(listOf("20731"), rows("cell").map { it.str("cid") })
        val device = rows("deviceinfo").first()
        assertTrue(device.str("checks")!!.endsWith(";")) // no root finding
        // Both are false despite the USB broadcast above, since that is not the action the SDK
        // listens for.
        assertEquals(listOf("false", "false"), listOf(device.str("hasUsbConnection"), device.str("isCharging")))
        assertEquals("true", device.str("limitAdTracking")) // ad id unavailable without Play services
        assertTrue(device.str("integrityJwsResult")!!.contains("Play Store app is either not installed"))
        assertTrue(rows("app").any { it.str("packageName") == app.packageName })

        // Collection runs while the periodic checker is active.
        assertTrue(Probes.locationSubscribed() && Probes.wifiReceiverRegistered())
        // Stopping the last session's checker unsubscribes location and unregisters the Wi-Fi
        // receiver.
        periodic.stop()
        assertFalse(Probes.locationSubscribed())
        assertFalse(Probes.wifiReceiverRegistered())
    }
}
