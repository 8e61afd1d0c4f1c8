package tech.solnovia.sdk

import android.content.Context
import co.touchlab.kermit.KLogging
import co.touchlab.kermit.Severity
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import tech.solnovia.sdk.location.XpointLocationProvider

class AaidProvider(
    private val context: Context,
    private val locationProvider: XpointLocationProvider
) {
    private val lastAaid = AtomicReference<String?>(null)
    /**
     * Until an id is read this reports true.
     */
    private val limitAdTracking = AtomicReference<Boolean>(true)

    /**
     * Times out after 2000 ms and returns null, since the retry loop never gives up by itself.
     */
    suspend fun getAaid(): String? = withTimeoutOrNull(AAID_PROVIDER_TIMEOUT) {
        prepareAdvertisingInfo()
        lastAaid.get()
    }

    /**
     * Asks for the id once more, so a reset id replaces the stored one. When that one lookup fails
     * the stored id, possibly null, is returned.
     */
    suspend fun loadAdId(): String? {
        runCatching { locationProvider.getAdvertisingInfoTask(context, logger, ::logInfoId) }.getOrNull()?.let {
            lastAaid.set(it.first)
            limitAdTracking.set(it.second)
        }
        return lastAaid.get()
    }

    /**
     * Has no timeout, so this suspends until an id has been obtained.
     */
    suspend fun isLimitAdTrackingEnabled(): Boolean {
        prepareAdvertisingInfo()
        return limitAdTracking.get()
    }

    // Retries until an advertising id is known, pausing after each failed attempt.
    private suspend fun prepareAdvertisingInfo() {
        while (lastAaid.get() == null) {
            try {
                locationProvider.getAdvertisingInfoTask(context, logger, ::logInfoId)?.let{
                    lastAaid.set(it.first)
                    limitAdTracking.set(it.second)
                }
            } catch (e: Throwable) {
                // Any failure, including the IOException for a missing id, waits 500 ms before the
                // next attempt.
                delay(DELAY_MS)
            }
        }
    }

    // A missing id is reported to the caller as an IOException.
    private fun logInfoId(id: String?) {
        if (id != null) {
            if (logger.config.minSeverity <= Severity.Debug) logger.d { `Deobfuscator$sdk$Release`.getString(-6614533278572L) + id }
        } else throw IOException()
    }

    private companion object : KLogging() {
        private const val AAID_PROVIDER_TIMEOUT = 2000L
        private const val DELAY_MS: Long = 500
    }
}
