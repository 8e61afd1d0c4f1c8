package tech.solnovia.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.touchlab.kermit.KLogging
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import tech.solnovia.sdk.XpointSdk
import tech.solnovia.sdk.XpointSdkServices

class WifiScanReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (`Deobfuscator$sdk$Release`.getString(-9861528554348L) != intent.action) {
            return
        }

        logger.d { `Deobfuscator$sdk$Release`.getString(-9990377573228L) }
        val success =
            intent.getBooleanExtra(`Deobfuscator$sdk$Release`.getString(-10157881297772L), false)
        logger.d { `Deobfuscator$sdk$Release`.getString(-10222305807212L) + success }
        // The SDK may not be initialised when the broadcast arrives; in that case the scan result
        // is dropped.
        val sdk = XpointSdk.getInstanceUnsafe()
        if (sdk != null) {
            // A failed cast or update is logged and swallowed, so onReceive never throws.
            try {
                (sdk.services as XpointSdkServices).androidEnvironment.updateWifi()
            } catch (e: Exception) {
                logger.e(`Deobfuscator$sdk$Release`.getString(-10621737765740L), e)
            }
        }
    }

    companion object : KLogging()
}
