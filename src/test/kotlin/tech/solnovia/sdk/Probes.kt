package tech.solnovia.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import tech.solnovia.data.WifiScanReceiver

/** What the data tests read of the device side: the location subscription, the Wi-Fi receiver, stored rows. */
object Probes {
    /**
     * This reads a private static field of XpointSdk by reflection, so renaming the field breaks
     * the probe.
     */
    fun locationSubscribed(): Boolean = (XpointSdk::class.java.getDeclaredField("locationUpdatesSubscribed")
        .apply { isAccessible = true }.get(null) as AtomicBoolean).get()

    /**
     * Robolectric lists every receiver registered on the application.
     */
    fun wifiReceiverRegistered(): Boolean =
        shadowOf(SdkTestSupport.app).registeredReceivers.any { it.broadcastReceiver is WifiScanReceiver }

    fun rows(kind: String): List<JsonObject> = SdkTestSupport.backend.storedRows(kind)

    fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content
}
