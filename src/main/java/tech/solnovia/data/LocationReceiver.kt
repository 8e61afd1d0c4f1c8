/*
 * Receives location update broadcasts and passes each intent to the running SDK instance. When no
 * instance exists yet, the intent is stored through XpointSdkServices for later processing
 * instead. A successful update clears that stored intent, so the latest one is kept only while no
 * instance is available.
 */
package tech.solnovia.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.touchlab.kermit.KLogging
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import tech.solnovia.getPendingIntentMutableFlagOrZero
import tech.solnovia.sdk.XpointSdkServices

/**
 * Processes location updates signals.
 */
internal class LocationReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val actualInstance = XpointSdkServices.getInstanceUnsafe()
        actualInstance?.let {
            try{
                it.updateAndroidEnvironmentGPS(intent)
                // Cleared only after the update succeeds; if it throws, the catch just logs and
                // any saved intent stays in place.
                XpointSdkServices.saveLastGpsIntent(null)
                logger.i { `Deobfuscator$sdk$Release`.getString(-10789241490284L) }
            }catch (e: Exception){
                logger.e(`Deobfuscator$sdk$Release`.getString(-10909500574572L), e)
            }
        }?: run{
            // no SDK instance yet: keep the intent for later processing
            XpointSdkServices.saveLastGpsIntent(intent)
            logger.i { `Deobfuscator$sdk$Release`.getString(-11012579789676L) }
        }
    }

    companion object : KLogging() {
        /**
         * Name of location updates signals
         */
        @JvmField
        val ACTION_PROCESS_UPDATES: String = `Deobfuscator$sdk$Release`.getString(-11124248939372L)

        /**
         * Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same broadcast
         * PendingIntent, updating it in place rather than adding a new one. The flag from
         * getPendingIntentMutableFlagOrZero is OR-ed in as well.
         */
        fun Context.getLocationPendingIntent(): PendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, LocationReceiver::class.java).setAction(`Deobfuscator$sdk$Release`.getString(-16205195250540L)),
            PendingIntent.FLAG_UPDATE_CURRENT or getPendingIntentMutableFlagOrZero(),
        )
    }
}
