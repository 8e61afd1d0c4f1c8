/*
 * Assembles the Android-side services the SDK runs on: a device identifier, permission and
 * attestation helpers, an OkHttp-backed API client and an environment object that takes GPS
 * intents. One instance is published through the companion's atomic reference. getInstance throws
 * until updateInstance has stored it, while getInstanceUnsafe returns null instead. The most
 * recent GPS intent lives in a companion-level reference handed to every AndroidEnvironment built
 * here.
 */
package tech.solnovia.sdk

import android.content.Context
import android.content.Intent
import android.provider.Settings

import co.touchlab.kermit.KLogging

import com.google.android.gms.location.LocationServices

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration

import kotlinx.coroutines.delay

import tech.solnovia.currentTimestamp
import tech.solnovia.data.LocationReceiver
import tech.solnovia.sdk.location.XpointLocationProvider

internal class XpointSdkServices(
    context: Context,
    safetyNetApiKey: () -> String?,
    private val xpointLocationProvider: XpointLocationProvider,
) : CommonSdkServices {

    override var clientConfigService: ClientConfigService? = null
        private set
    internal val appContext = context.applicationContext
    private val aaidProvider = AaidProvider(appContext, xpointLocationProvider)
    internal val permissionChecker = PermissionChecker(appContext)
    internal val locationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(appContext) }

    // Name-based UUID derived from ANDROID_ID
    private val deviceId by lazy {
        // Runs only on the first read of deviceId, as a side step before the ID is computed; its
        // result is discarded.
        with(LocationReceiver) { appContext.getLocationPendingIntent() }
        // The same ANDROID_ID always yields the same UUID string, since nameUUIDFromBytes hashes
        // the bytes deterministically.
        UUID.nameUUIDFromBytes(Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).toByteArray(Charset.forName("utf8"))).toString()
    }

    /**
     * Passing the property reference defers computing deviceId until the provider actually reads
     * it.
     */
    private val attestationStatusProvider = AttestationStatusProvider(appContext, ::deviceId)

    override val currentTimeMillis: () -> Long = ::currentTimestamp
    override val delayWrapper: suspend (Duration) -> Unit = ::delay

    /**
     * In seconds; applied to both the connect and read timeouts below.
     */
    private val TIMEOUT = 30L

    private fun createEngine(): HttpClientEngine =
        OkHttp.create {
            config {
                retryOnConnectionFailure(true)
                connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                readTimeout(TIMEOUT, TimeUnit.SECONDS)
            }
        }

    /**
     * Built during construction, so each services instance owns exactly one engine.
     */
    override val xpointApi =
        XpointApiImpl(currentTimeMillis, createEngine())

    /**
     * lastIntentRef is companion-level, so an intent saved before or after construction is visible
     * to this environment.
     */
    val androidEnvironment = AndroidEnvironment(aaidProvider, "app name",
        appContext, permissionChecker, attestationStatusProvider,
        ::deviceId, currentTimeMillis, xpointLocationProvider, lastIntentRef
    )

    override val environment = androidEnvironment

    fun updateAndroidEnvironmentGPS(intent: Intent){
        androidEnvironment.updateGps(intent)
    }

    fun subscribeLocationUpdates(updateIntervalMS:Long, fastestUpdateIntervalMS:Long){
        xpointLocationProvider.subscribeLocationUpdates(updateIntervalMS, fastestUpdateIntervalMS)
    }

    fun unsubscribeLocationUpdates(){
        xpointLocationProvider.unsubscribeLocationUpdates()
    }

    companion object : KLogging() {

        private val instance = AtomicReference<XpointSdkServices>()
        @JvmStatic
        fun updateInstance(services: XpointSdkServices) = instance.set(services)

        @JvmStatic
        fun getInstance(): XpointSdkServices =
            requireNotNull(instance.get()) { "The Xpoint SDK is not initialized! Make sure to call init before calling other methods." }

        @JvmStatic
        fun getInstanceUnsafe(): XpointSdkServices? =
            instance.get()
        /**
         * Last writer wins; passing null clears the saved intent.
         */
        private val lastIntentRef = AtomicReference<Intent?>()
        fun saveLastGpsIntent(intent: Intent?) { lastIntentRef.set(intent) }
    }
}
