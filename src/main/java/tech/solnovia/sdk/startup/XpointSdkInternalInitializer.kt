package tech.solnovia.sdk.startup

import android.content.Context

import androidx.startup.Initializer

import co.touchlab.kermit.KLogging

import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`

import tech.solnovia.Storage
import tech.solnovia.sdk.XpointSdk

class XpointSdkInternalInitializer : Initializer<Unit> {
    /**
     * Run by the startup library when the app starts.
     */
    override fun create(context: Context) {
        Storage.main.apply {
            // Storage must know its directory before XpointSdk.use runs.
            setParentDirectory(context.filesDir.absolutePath)
        }
        // The application context is passed so the SDK holds no activity context.
        XpointSdk.use(context.applicationContext)

        logger.d(`Deobfuscator$sdk$Release`.getString(-5704000211820L))
    }

    // Declares other Initializers that must be initialized before this one.
    // This one has none, so the list is empty.
    override fun dependencies() = emptyList<Nothing>()

    companion object : KLogging() {
        private val BF_VERSION = `Deobfuscator$sdk$Release`.getString(-5948813347692L)
    }
}
