package tech.solnovia.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import co.touchlab.kermit.KLogging
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tech.solnovia.data.AppItemsProvider
import tech.solnovia.data.CellInfoCapturer
import tech.solnovia.data.DeviceItemProvider
import tech.solnovia.data.WifiInfoCapturer
import tech.solnovia.db.LocationInfo.Companion.toLocationInfo
import tech.solnovia.db.LocationInfo.Companion.toGpsItem
import tech.solnovia.dto.CollectionError
import tech.solnovia.dto.DeviceInfo
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.MetricType
import tech.solnovia.sdk.location.XpointLocationProvider

class AndroidEnvironment(
    internal val aaidProvider: AaidProvider,
    appName: String,
    private val appContext: Context,
    private val permissionChecker: PermissionChecker,
    private val attestationStatusProvider: AttestationStatusProvider,
    private val deviceIdProvider: () -> String,
    currentTimeMillis: () -> Long,
    private val xpointLocationProvider: XpointLocationProvider,
    private val lastIntentRef: AtomicReference<Intent?>,
) : Environment(
    appName,
    `Deobfuscator$sdk$Release`.getString(-7284548176748L),
    `Deobfuscator$sdk$Release`.getString(-7318907915116L),
    currentTimeMillis
) {

    companion object : KLogging()

    /**
     * System services are fetched lazily, on first use, from the application context.
     */
    private val wifiManager by lazy { ContextCompat.getSystemService(appContext, WifiManager::class.java) }

    private val telephonyManager by lazy { ContextCompat.getSystemService(appContext, TelephonyManager::class.java) }

    private val connectivityManager by lazy { ContextCompat.getSystemService(appContext, ConnectivityManager::class.java) }

    internal val cellInfoCapturer by lazy { CellInfoCapturer(telephonyManager, permissionChecker) }

    private val wifiInfoCapturer by lazy { WifiInfoCapturer(appContext, wifiManager, permissionChecker) }

    private val appItemsProvider by lazy { AppItemsProvider(appContext) }

    internal val deviceItemProvider by lazy {
        DeviceItemProvider(
            context = appContext,
            aaidProvider = aaidProvider,
            attestationStatusProvider = attestationStatusProvider,
            connectivityManager = connectivityManager
        )
    }

    /**
     * Starts a WiFi scan early so results may already exist when coordinates are first requested.
     */
    override fun init() {
        wifiInfoCapturer.startScan()
    }

    override suspend fun updateDeviceInfo(
        appScanNeeded: Boolean,
        metricCollector: MetricCollector
    ) {
        // The app list is collected and timed only on request. Otherwise null is passed to the
        // update.
        val appItems = if (appScanNeeded)
            metricCollector.measureTimeBlocking(MetricType.APP_COLLECTION_TIME) {
                appItemsProvider.getAppItems()
            }
        else
            null

        val deviceItem = withContext(Dispatchers.IO) { metricCollector.measureTime(MetricType.DEVICEINFO_COLLECTION_TIME) { deviceItemProvider.getDeviceItem() } }

        val locationError = xpointLocationProvider.error?.let { `Deobfuscator$sdk$Release`.getString(-7340382751596L) + it }
        val wifiError = wifiInfoCapturer.getWiFiItems().second?.let { `Deobfuscator$sdk$Release`.getString(-7391922359148L) + it }

        // Joins the location and WiFi error texts, dropping whichever is absent. When both are
        // null the result is an empty string.
        val locationErrorDescription = listOfNotNull(locationError, wifiError)
            .joinToString(`Deobfuscator$sdk$Release`.getString(-7447756933996L))

        collectedData.update(
            appItems = appItems,
            deviceItems = setOf(deviceItem),
            silentUpdate = true,
            error = locationErrorDescription
        )
    }

    override suspend fun updateCoordinateInfo(workPeriod: Duration, metricCollector: MetricCollector) {
        // Applies any pending location broadcast first so the staleness check below sees it.
        actualizeGpsFromLastIntentRef()
        var lastCheckTime = currentTimeMillis()
        val now = lastCheckTime
        val wifiItemsRepo = collectedData.getWiFiItemsRepo()
        val gpsItemsRepo = collectedData.getGpsItemsRepo()

        val shouldUpdateWifi = wifiItemsRepo.isOutdated(now, workPeriod)
        if (shouldUpdateWifi)
            wifiInfoCapturer.startScan()


        // The soon-expected wait is used only for a 10 s work period, which matches the 10 s
        // spacing assumed inside it.
        if (workPeriod == 10.seconds)
            waitSoonExpectedGps(gpsItemsRepo)

        val shouldUpdateGps = gpsItemsRepo.isOutdated(now, workPeriod)

        if (shouldUpdateGps || shouldUpdateWifi)
            withTimeoutOrNull(12_000L) {
                // Wait until fresh GPS and WiFi data arrive
                while (gpsItemsRepo.isOutdated(lastCheckTime, workPeriod) || wifiItemsRepo.isOutdated(lastCheckTime, workPeriod)) {
                    delay(200)
                    // Location broadcasts that were stored while waiting are applied here, because
                    // otherwise the GPS repo would not change during the loop.
                    actualizeGpsFromLastIntentRef()
                    lastCheckTime = currentTimeMillis()
                }
            }

        // Both durations are measured from the same start time, so they cover the scan request and
        // the wait together.
        if (shouldUpdateWifi)
            metricCollector.measureDurationTillNow(MetricType.WIFI_COLLECTION_TIME, now)

        if (shouldUpdateGps)
            metricCollector.measureDurationTillNow(MetricType.GPS_COLLECTION_TIME, now)

        val (wifiItems, wifiError) = wifiInfoCapturer.getWiFiItems()

        val (cellItems, cellError) = metricCollector.measureTime(MetricType.CELL_COLLECTION_TIME) {
            cellInfoCapturer.getSmallCells()
        }
        collectedData.update(wifiItems = wifiItems, error = wifiError)
        collectedData.update(cellItems = cellItems, error = cellError?.description)
    }

    private suspend fun waitSoonExpectedGps(gpsRepo: InMemoryRepo<GpsItem>) {
        // Skip a new request when a location is expected soon
        var currentTime = currentTimeMillis()
        val newestGpsItemTimestamp = gpsRepo.newestItemTimestamp()
        // Assumes locations arrive every 10 s after the newest stored one, e.g. newest at 1000 ms
        // means the next is due at 11000 ms.
        val expectedGpsTimestamp = newestGpsItemTimestamp + 10.seconds.inWholeMilliseconds

        val millisToWait = expectedGpsTimestamp - currentTime

        // Waits only when the next item is due within the next 3 s. A due time already past, or
        // more than 3 s away, returns at once so the caller's normal refresh handles it.
        if (millisToWait <= 0 || millisToWait >= 3.seconds.inWholeMilliseconds) return
        // Waiting for the soon expected location
        logger.w(
            `Deobfuscator$sdk$Release`.getString(-7877253663596L) + millisToWait +
                `Deobfuscator$sdk$Release`.getString(-7993217780588L)
        )

        // Polls until a newer GPS item replaces the one seen on entry, giving up 500 ms after the
        // expected time; with a new item due in 2 s this waits at most about 2.5 s in 200 ms
        // steps.
        while (gpsRepo.newestItemTimestamp() == newestGpsItemTimestamp && currentTime < (expectedGpsTimestamp + 500)) {
            delay(200)
            currentTime = currentTimeMillis()
        }
    }

    override val adId: String? get() {
        // Blocks the calling thread until the ad id is loaded on the IO dispatcher. Calling this
        // on the main thread stalls it.
        return runBlocking { withContext(Dispatchers.IO) { aaidProvider.loadAdId() } }
    }

    override fun serialNumber(): String {
        return deviceIdProvider()
    }

    override val deviceInfo: DeviceInfo get() {
        return DeviceInfo(
                brand = Build.BRAND,
                model = Build.MODEL,
                osVersion = Build.VERSION.RELEASE,
                apiLevel = Build.VERSION.SDK_INT
        )
    }

    override fun osVersion(): String {
        return Build.VERSION.RELEASE
    }

    internal val prevGps = AtomicReference<Set<GpsItem>>(setOf())

    override suspend fun actualizeGps(workPeriod: Duration, metricCollector: MetricCollector) {
        actualizeGpsFromLastIntentRef()
        var error: String? = null
        if (!collectedData.getGpsItemsRepo().isOutdated(currentTimeMillis(), workPeriod)) {
            logger.d { `Deobfuscator$sdk$Release`.getString(-8422714510188L) }
            return
        }

        var locations = prevGps.get()

        // A previously received location set is reused as it is, without waiting for a new
        // broadcast.
        if (locations.isNotEmpty()) {
            collectedData.update(gpsItems = locations, silentUpdate = true, error = error)
            return
        }

        val timedValue = measureTimedValue {
            val res = withTimeoutOrNull(12_000L) {
                // prevGps is set only by actualizeGpsFromIntent, so this loop ends only when a
                // broadcast delivers a non-empty set. It gives up after 12 s.
                while (prevGps.get().isEmpty()) {
                    delay(200)
                }
                prevGps.get().also { locations = it }
            }
            // On timeout, locations keeps the empty set read earlier, and the update below records
            // it together with the failure description.
            if (res == null) {
                logger.i { `Deobfuscator$sdk$Release`.getString(-8551563529068L) }
                error = CollectionError.FAILURE.description
            }
        }
        logger.i { `Deobfuscator$sdk$Release`.getString(-8684707515244L) + timedValue.duration }
        collectedData.update(gpsItems = locations, silentUpdate = true, error = error)
    }

    /**
     * Entry point for an incoming location broadcast. The scheduled send, if one is registered, is
     * triggered after the data is stored.
     */
    internal fun updateGps(intent: Intent) {
        actualizeGpsFromIntent(intent)
        scheduleSendCallbackRef.value?.invoke()
    }

    internal fun actualizeGpsFromLastIntentRef() {
        val intent = lastIntentRef.get() ?: return
        actualizeGpsFromIntent(intent)
        // Cleared after handling so the same intent is not applied twice; a newer intent stored
        // meanwhile stays for the next call.
        lastIntentRef.compareAndSet(intent, null)
    }

    private fun actualizeGpsFromIntent(intent: Intent) {
        val locations = xpointLocationProvider.handleLocationBroadcast(intent)
            .map { it.toLocationInfo().toGpsItem(`Deobfuscator$sdk$Release`.getString(-8418419542892L)) }.toSet()
        // Kept so actualizeGps can reuse the latest set without waiting for another broadcast.
        prevGps.set(locations)
        collectedData.update(gpsItems = locations, silentUpdate = true, error = xpointLocationProvider.error)
    }

    fun updateWifi() {
        val (wiFiItems, error) = wifiInfoCapturer.getWiFiItems()
        collectedData.update(wifiItems = wiFiItems, silentUpdate = true, error = error)
        scheduleSendCallbackRef.value?.invoke()
    }

    override fun setNetworkAvailabilityCallback(networkAvailabilityChanged: () -> Unit): Result<() -> Unit> {
        return runCatching {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    networkAvailabilityChanged()
                }
            }
            appContext.registerReceiver(receiver, IntentFilter(`Deobfuscator$sdk$Release`.getString(-9114204244844L)))
            // The returned lambda unregisters this receiver. A failure during registration comes
            // back as a failed Result instead of being thrown.
            return@runCatching { appContext.unregisterReceiver(receiver) }
        }
    }
}
