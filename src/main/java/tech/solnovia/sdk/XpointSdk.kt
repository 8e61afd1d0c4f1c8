/*
 * Sets up and holds the single process-wide SDK instance, wiring an application context, a
 * location provider and a Wi-Fi scan receiver into shared services before starting it. The
 * companion keeps the context passed to use(), which must run before init or getInstance, since
 * init throws when no context is set. init builds the services, publishes them and the instance,
 * subscribes to location updates if permission is already granted, registers the receiver, applies
 * configured values and then calls start. Instance methods tie location updates to session events
 * through one shared flag: they subscribe on login and initiation checks, and unsubscribe at
 * wagering end or when no sessions remain.
 */
package tech.solnovia.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import co.touchlab.kermit.KLogging
import co.touchlab.kermit.KotlinLogging
import co.touchlab.kermit.Severity
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import tech.solnovia.data.WifiScanReceiver
import tech.solnovia.sdk.location.GoogleXpointLocationProvider
import tech.solnovia.sdk.location.XpointLocationProvider

class XpointSdk internal constructor(
    services: XpointSdkServices
) : CommonSdk(services) {

    companion object : KLogging() {

        @JvmStatic
        @Synchronized
        fun getInstance(): XpointSdk {
            val instance = xpointSdk

            // Returns the existing instance, or else builds one with a stored key and a fresh
            // in-memory configuration.
            return instance ?: init(
                safetyNetApiKey = `Deobfuscator$sdk$Release`.getString(-3045415455596),
                configurationProvider = InMemoryConfigurationProvider()
            ).also { xpointSdk = it }
        }

        @JvmStatic
        fun getApiInstance(): XpointSdkApi = getInstance()

        @JvmStatic
        fun init(
            safetyNetApiKey: String,
            configurationProvider: ConfigurationProvider
        ): XpointSdk {
            // A second init returns the first instance unchanged, and the new key and
            // configuration are ignored.
            val alreadyInitiated = xpointSdk
            if (alreadyInitiated != null) {
                logger.d(`Deobfuscator$sdk$Release`.getString(-3251573885804))
                return alreadyInitiated
            }

            // The key is stored before the context check, so a call that then throws has still
            // replaced the stored key.
            this.storedSafetyNetApiKey = safetyNetApiKey
            val applicationContext = appContext
                ?: throw IllegalArgumentException(`Deobfuscator$sdk$Release`.getString(-3354653100908))

            // Only for one manufacturer is another provider loaded by reflection. It needs a
            // public constructor taking a Context and must be an XpointLocationProvider. If the
            // lookup or the cast throws, the Google provider is used.
            val locationProvider = if (Build.MANUFACTURER.toLowerCase(Locale.ROOT) == `Deobfuscator$sdk$Release`.getString(-3779854863212))
                try {
                    val locationClass = Class.forName(`Deobfuscator$sdk$Release`.getString(-3809919634284))
                    val constructor = locationClass.getConstructor(Context::class.java)
                    constructor.newInstance(applicationContext) as XpointLocationProvider
                } catch (exc: Exception) { // fall back to the Google provider if the alternative one can't be loaded
                    GoogleXpointLocationProvider(applicationContext)
                }
            else GoogleXpointLocationProvider(applicationContext)

            locationProvider.serviceAvailability(applicationContext, logger)

            // The services get a reference to the key property rather than its current value.
            val xpointSdkServices = XpointSdkServices(
                applicationContext,
                ::storedSafetyNetApiKey,
                locationProvider
            )
            // Services are published before the instance is built, because
            // subscribeLocationUpdates reads them through XpointSdkServices.getInstance().
            XpointSdkServices.updateInstance(xpointSdkServices)
            val instance = XpointSdk(services = xpointSdkServices)
            xpointSdk = instance
            // Passing false means missing permission is not an error here; checkIfInitiated later
            // retries with true.
            subscribeLocationUpdates(false)
            // The receiver is kept in wifiScanReceiver so that doOnNoActiveSessions can unregister
            // this same object.
            wifiManagerIntent = applicationContext.registerReceiver(WifiScanReceiver().also { wifiScanReceiver = it }, IntentFilter(`Deobfuscator$sdk$Release`.getString(-4381150284652)))

            // call updates
            configurationProvider.client?.let { instance.updateClientKey(clientKeyRaw = it) }
            configurationProvider.userId?.let { instance.updateUserId(userId = it) }
            configurationProvider.customData?.let { instance.updateCustomData(customData = it) }
            configurationProvider.clientBrand?.let { instance.updateClientBrand(clientBrand = it) }

            // start runs only after the configured client, user, custom data and brand have been
            // applied.
            instance.start(
                onDone = { logger.i { `Deobfuscator$sdk$Release`.getString(-532859587436) } },
                onFail = { error -> logger.e(Error(error)) { `Deobfuscator$sdk$Release`.getString(-803442527084) } }
            )

            return instance
        }

        @JvmStatic
        fun setLoggingSeverity(severity: Severity) {
            KotlinLogging.updateSeverity(severity)
        }

        @JvmStatic
        fun enableTimeouts() = Unit

        private fun subscribeLocationUpdates(throwOnPermissionLack: Boolean) {
            // The flag makes repeated calls do nothing until unsubscribeLocationUpdates clears it.
            if (locationUpdatesSubscribed.get()) return

            val dependencyContainer = XpointSdkServices.getInstance()
            if (dependencyContainer.permissionChecker.hasLocationPermissions) {
                dependencyContainer.subscribeLocationUpdates(
                    LOCATION_FASTEST_UPDATE_INTERVAL_MS,
                    LOCATION_UPDATE_INTERVAL_MS
                )
                locationUpdatesSubscribed.set(true)
            } else if (throwOnPermissionLack) {
                throw RuntimeException(`Deobfuscator$sdk$Release`.getString(-4509999303532))
            }
        }

        private fun unsubscribeLocationUpdates() {
            if (locationUpdatesSubscribed.get()) {
                XpointSdkServices.getInstance().unsubscribeLocationUpdates()
                locationUpdatesSubscribed.set(false)
            }
        }

        /**
         * Both intervals are 10 * 1000 = 10000 ms; the fastest interval is passed first.
         */
        const val LOCATION_UPDATE_INTERVAL_MS: Long = 10 * 1000
        const val LOCATION_FASTEST_UPDATE_INTERVAL_MS: Long = 10 * 1000
        private val BF_USER_ID = `Deobfuscator$sdk$Release`.getString(-9672549993324)
        private val BF_CLIENT = `Deobfuscator$sdk$Release`.getString(-9706909731692)
        private val BF_DEVICE_ID = `Deobfuscator$sdk$Release`.getString(-9736974502764)
        private var locationUpdatesSubscribed = AtomicBoolean(false)

        @Volatile
        private var xpointSdk: XpointSdk? = null

        @Volatile
        internal var storedSafetyNetApiKey: String? = null
            private set

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var appContext: Context? = null
        private var wifiManagerIntent: Intent? = null
        private var wifiScanReceiver: WifiScanReceiver? = null

        /**
         * Unlike getInstance, this returns null instead of creating an instance.
         */
        internal fun getInstanceUnsafe(): XpointSdk? = xpointSdk

        internal fun use(applicationContext: Context) {
            appContext = applicationContext
        }
    }

    /**
     * After the base check, location permission becomes mandatory: if updates are not yet
     * subscribed and permission is missing, this throws.
     */
    override fun checkIfInitiated() {
        super.checkIfInitiated()

        subscribeLocationUpdates(true)
    }

    override fun wageringEnd(
        onDone: (() -> Unit)?,
        onException: ((Exception) -> Unit)?
    ) {
        // Updates stop before the base wagering-end logic runs.
        unsubscribeLocationUpdates()
        super.wageringEnd(onDone, onException)
    }

    override fun login(userId: String, client: String?, customData: String?) {
        super.login(userId, client, customData)
        // Login retries the subscription, which succeeds if permission has been granted since
        // init.
        subscribeLocationUpdates(false)
    }

    /**
     * Only caches credentials; it builds no services and starts nothing. customData is passed even
     * when null, unlike the static init, which skips null values.
     */
    @Deprecated(message = "Use static XpointSdk.init()")
    fun init(credentialProvider: CredentialProvider) {
        // put in cache
        storedSafetyNetApiKey = credentialProvider.safetyNetApiKey

        // cache credentials
        credentialProvider.client?.let { updateClientKey(it) }

        credentialProvider.userId?.let { updateUserId(it) }

        updateCustomData(customData = credentialProvider.customData)
    }

    override fun doOnNoActiveSessions() {
        unsubscribeLocationUpdates()

        // Only acts if init registered the receiver, and clears the field so a second call does
        // nothing. The receiver registered by init is the one unregistered.
        wifiScanReceiver?.let {
            // Throws if no context was ever set through use().
            val context = appContext
                ?: throw IllegalArgumentException(`Deobfuscator$sdk$Release`.getString(-9423441890156))
            context.unregisterReceiver(it)
            wifiScanReceiver = null
        }
    }

    /**
     * Runs the lookup on a new thread and blocks the caller until that thread finishes. Any
     * exception becomes null, so null means either no suitable area or a failed lookup.
     */
    fun suitableJurisdictionAreaTC(clientKey: String, clientBrand: String?): XpointSdkApi.JurisdictionAreas? {
        val output = AtomicReference<XpointSdkApi.JurisdictionAreas?>()
        val thread = Thread {
            output.set(runCatching { suitableJurisdictionArea(clientKey, clientBrand) }.getOrNull())
        }
        thread.start()
        thread.join()
        return output.get()
    }

    /**
     * Empty on purpose; the static enableTimeouts is equally a no-op.
     */
    @Suppress("DEPRECATION", "FunctionOnlyReturningConstant")
    @Deprecated("Use static XpointSdk.enableTimeouts()")
    fun enableTimeout() {
    }
}
