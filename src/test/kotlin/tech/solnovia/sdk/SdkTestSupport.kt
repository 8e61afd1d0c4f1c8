package tech.solnovia.sdk

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.provider.Settings
import backend.BackendStandIn
import com.google.android.gms.location.LocationResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.Shadows.shadowOf
import tech.solnovia.data.LocationReceiver

/**
 * One backend stand-in for the test JVM; the SDK's fixed addresses point at it through their
 * settings before any SDK class reads them.
 */
object SdkTestSupport {
    const val CLIENT_KEY = "demo-client-key"
    const val BRAND = "northstar"

    /**
     * Port 0 takes a free port. Only after start() is baseUrl known, so the properties are set
     * after it.
     */
    val backend: BackendStandIn by lazy {
        BackendStandIn(port = 0).also {
            it.start()
            System.setProperty("xpoint.routingServiceUrl", it.baseUrl)
            System.setProperty("xpoint.auxServiceHost", it.baseUrl)
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Plays the device: its ANDROID_ID and, when granted, the location permissions. */
    fun device(grantLocation: Boolean = true) {
        // Touching backend starts it and sets the addresses before any SDK code can read them.
        backend
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        // One Wi-Fi scan result and one registered LTE cell give the collectors something to send.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ScanResult().apply { SSID = "cafe"; BSSID = "02:00:00:00:00:01"; level = -52; frequency = 2412; capabilities = "[WPA2]" },
        ))
        val cell = CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(20731).setPci(7).setTac(501).build())
            .build()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setAllCellInfo(listOf(cell))
            // Setting both lists means direct queries and callback requests return the same cell.
            setCallbackCellInfos(listOf(cell))
        }
        if (grantLocation) {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
            )
        }
    }

    /** The SDK as the app gets it, after the app start ran the initializer. */
    fun sdk(grantLocation: Boolean = true): XpointSdk {
        device(grantLocation)
        return XpointSdk.init("safety-net-key", InMemoryConfigurationProvider())
    }

    /** Plays the fused provider: a broadcast to LocationReceiver's PendingIntent with the fix. */
    fun deliverFix(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis()) {
        val location = Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 12f
            // The default time is now, so the fix passes the backend's age limit.
            this.time = time
        }
        // getLocationPendingIntent is an extension inside LocationReceiver, so it needs that
        // scope.
        val pendingIntent = with(LocationReceiver) { app.getLocationPendingIntent() }
        pendingIntent.send(app, 0, Intent().putExtra(
            "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location))))
        // Idling the main looper makes the receiver handle the broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    const val ANDROID_ID = "9774d56d682e549c"
    const val TRENTON_LAT = 40.2206
    const val TRENTON_LON = -74.7597
    const val PARIS_LAT = 48.8566
    const val PARIS_LON = 2.3522
}
