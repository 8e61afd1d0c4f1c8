/*
 * Abstract platform environment: subclasses supply identifiers, device info, OS data, a network
 * callback and the actual refresh work, while this base class decides when refreshes run. A
 * coordinate refresh is skipped when collectedData reports collection within workPeriod, unless
 * forced, and each run is timed and logged. A device refresh is gated by an atomic timestamp that
 * starts one hour before construction. A schedule-send callback is stored for subclasses, and only
 * the first one registered is kept.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.measureTime
import tech.solnovia.AtomicReference
import tech.solnovia.dto.DeviceInfo

public abstract class Environment(
    public val appName: String,
    public val platform: String,
    public val idType: String,
    public val currentTimeMillis: () -> Long,
) {
    /**
     * Built from the same clock function this environment exposes, so freshness checks share one
     * time base.
     */
    public val collectedData: CollectedData = CollectedData(currentTimeMillis)

    public abstract val adId: String?

    private val deviceUpdatedAt =
        AtomicReference(currentTimeMillis()
            .minus(1.hours.inWholeMilliseconds))

    public abstract fun init()

    public abstract val deviceInfo: DeviceInfo

    public abstract fun setNetworkAvailabilityCallback(
        networkAvailabilityChanged: () -> Unit
    ): Result<() -> Unit>

    public open fun checkIfInitiated() {
    }

    /**
     * Protected so subclasses can invoke the stored callback; null until setScheduleSendCallback
     * is first called.
     */
    protected val scheduleSendCallbackRef = AtomicReference<(() -> Unit)?>(null)

    public fun setScheduleSendCallback(scheduleSend: () -> Unit) {
        // The first registration wins; later calls leave the stored callback unchanged.
        if (scheduleSendCallbackRef.value == null) {
            scheduleSendCallbackRef.value = scheduleSend
        }
    }

    public open fun doOnNoActiveSessions() {
    }

    /**
     * By default runs updateCoordinateInfo directly, with no freshness check.
     */
    public open suspend fun actualizeGps(
        workPeriod: Duration,
        metricCollector: MetricCollector,
    ): Unit = updateCoordinateInfo(workPeriod, metricCollector)

    public suspend fun updateCoordinateInfoIfNeeded(
        updateAnyway: Boolean,
        workPeriod: Duration,
        metricCollector: MetricCollector,
    ) {
        // When not forced and data was collected within workPeriod, it only logs and returns Unit.
        if (!updateAnyway && collectedData.isCollectedDuring(workPeriod))
            return logger.d { "Updating coordinate info ignored" }

        logger.d { "Updating coordinate info" }
        // Only whole seconds are logged, so a 1.8 second run is reported as 1.
        measureTime {
            updateCoordinateInfo(workPeriod, metricCollector)
        }.inWholeSeconds.also { wholeSeconds ->
            logger.d { "Updating coordinate info finished in $wholeSeconds seconds" }
        }
    }

    protected abstract suspend fun updateCoordinateInfo(
        workPeriod: Duration,
        metricCollector: MetricCollector,
    )

    /**
     * Runs when more than workPeriod has passed since the last recorded update, or when forced.
     * Because the timestamp starts one hour back, a first call with a 30 minute workPeriod runs
     * (60 > 30), but one with 2 hours is skipped unless updateAnyway is set.
     */
    public suspend fun updateDeviceInfoIfNeeded(
        workPeriod: Duration,
        updateAnyway: Boolean,
        appScanNeeded: Boolean,
        metricCollector: MetricCollector
    ): Unit = currentTimeMillis().let { now ->
        if (now - deviceUpdatedAt.value > workPeriod.inWholeMilliseconds || updateAnyway) {
            updateDeviceInfo(appScanNeeded, metricCollector)
            // Stored only after the update returns, so a thrown exception leaves the old time and
            // the next call tries again.
            deviceUpdatedAt.value = now
        }
    }

    protected abstract suspend fun updateDeviceInfo(
        appScanNeeded: Boolean,
        metricCollector: MetricCollector,
    )

    public abstract fun serialNumber(): String

    public abstract fun osVersion(): String

    public companion object : KLogging()
}
