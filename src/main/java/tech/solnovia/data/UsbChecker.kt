package tech.solnovia.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`

object UsbChecker {

    /**
     * Reads the sticky USB state broadcast and reports whether USB is connected.
     */
    fun isUsbConnected(context: Context): Boolean {
        // Passing a null receiver registers nothing; it only returns the current sticky broadcast,
        // or null if none has been sent yet.
        val usbState: Intent? = context.registerReceiver(
            null,
            IntentFilter(`Deobfuscator$sdk$Release`.getString(-15737043815276L))
        )
        val connected = usbState?.extras?.getBoolean(`Deobfuscator$sdk$Release`.getString(-15900252572524L))
        // A missing sticky intent or a missing extra both count as not connected.
        return connected ?: false
    }

    /**
     * Returns the sticky battery status broadcast, or null if it can't be read.
     */
    private fun getBatteryStatus(context: Context): Intent? {
        // registerReceiver can throw in some contexts; that case is treated the same as no battery
        // status being available.
        return try {
            context.registerReceiver(
                null,
                IntentFilter(`Deobfuscator$sdk$Release`.getString(-15943202245484L))
            )
        } catch (ignore: Exception) {
            null
        }
    }

    fun isUsbPluggedIn(context: Context): Boolean {
        val status = getBatteryStatus(context) ?: return false
        // The default of -1 never equals BATTERY_PLUGGED_USB, so a missing extra reads as not
        // plugged in over USB.
        val plugged = status.getIntExtra(`Deobfuscator$sdk$Release`.getString(-16140770741100L), -1)
        return plugged == BatteryManager.BATTERY_PLUGGED_USB
    }
}
