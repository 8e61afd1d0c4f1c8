/*
 * Keeps the latest collected data in six in-memory repositories, one per data kind, and tracks
 * when a non-silent collection last happened. update takes optional sets and routes each non-null
 * one to its repository: GPS and cell sets are appended, while Wi-Fi, app, PC app and device sets
 * replace what is stored. Every write in one call shares a single timestamp. isCollectedDuring
 * tests how long ago the last non-silent write was, and the getters let other code read the
 * repositories.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import tech.solnovia.AtomicReference
import tech.solnovia.dto.AppItem
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Item
import tech.solnovia.dto.PcAppItem
import tech.solnovia.dto.WiFiItem

class CollectedData(private val currentTimeMillis: () -> Long) {
    private val gpsItemsRepo = InMemoryRepo<GpsItem>()
    private val wiFiItemsRepo = InMemoryRepo<WiFiItem>()
    private val appItemsRepo = InMemoryRepo<AppItem>()
    private val cellItemsRepo = InMemoryRepo<CellItem>()
    private val pcAppItemsRepo = InMemoryRepo<PcAppItem>()
    private val deviceItemsRepo = InMemoryRepo<DeviceItem>()
    /**
     * Starts one hour before construction, so until the first non-silent update, isCollectedDuring
     * returns false for any window of one hour or less and true for longer windows.
     */
    private val lastCollectTime = AtomicReference<Long>(
        currentTimeMillis() - 1.toDuration(DurationUnit.HOURS).inWholeMilliseconds
    )

    /**
     * The comparison is strict: last collect at 1000, now 6000 and a 5 s window give 5000 < 5000,
     * which is false.
     */
    fun isCollectedDuring(duration: Duration): Boolean =
        currentTimeMillis() - lastCollectTime.value < duration.inWholeMilliseconds

    fun update(
        gpsItems: Set<GpsItem>? = null,
        wifiItems: Set<WiFiItem>? = null,
        cellItems: Set<CellItem>? = null,
        appItems: Set<AppItem>? = null,
        pcAppItems: Set<PcAppItem>? = null,
        deviceItems: Set<DeviceItem>? = null,
        silentUpdate: Boolean = false,
        error: String? = null,
    ) {
        // Lists the kinds that received a non-null set, in the fixed order GPS, CELL, WIFI, APP,
        // PC_APP, DEVICE, and is used only for the debug log.
        val updatedCollectedDataTypeList = mutableListOf<CollectedDataType>()

        // The clock is read once, so every repository write and lastCollectTime get the same
        // timestamp within one update.
        currentTimeMillis().let { nowTimeMillis ->
            appendIfNotNull(
                gpsItemsRepo,
                gpsItems,
                updatedCollectedDataTypeList,
                CollectedDataType.GPS,
                silentUpdate = silentUpdate,
                now = nowTimeMillis,
                error = error
            )
            appendIfNotNull(
                cellItemsRepo,
                cellItems,
                updatedCollectedDataTypeList,
                CollectedDataType.CELL,
                silentUpdate = silentUpdate,
                now = nowTimeMillis,
                error = error
            )
            // The same error value goes to every repository that receives a set in this call.
            replaceIfNotNull(
                wiFiItemsRepo,
                wifiItems,
                updatedCollectedDataTypeList,
                CollectedDataType.WIFI,
                silentUpdate = silentUpdate,
                now = nowTimeMillis,
                error = error
            )
            replaceIfNotNull(
                appItemsRepo,
                appItems,
                updatedCollectedDataTypeList,
                CollectedDataType.APP,
                silentUpdate = silentUpdate,
                now = nowTimeMillis,
                error = error
            )
            replaceIfNotNull(
                pcAppItemsRepo,
                pcAppItems,
                updatedCollectedDataTypeList,
                CollectedDataType.PC_APP,
                silentUpdate = silentUpdate,
                now = nowTimeMillis,
                error = error
            )
            replaceIfNotNull(
                deviceItemsRepo,
                deviceItems,
                updatedCollectedDataTypeList,
                CollectedDataType.DEVICE,
                silentUpdate = silentUpdate,
                now = nowTimeMillis,
                error = error
            )
        }

        logger.d("Collected data updated: " + updatedCollectedDataTypeList.joinToString(", ") + "  silent=${silentUpdate}")
    }


    /**
     * A null set leaves the repository, lastCollectTime and the type list untouched. An empty set
     * still calls append and counts as an update.
     */
    private fun <T : Item> appendIfNotNull(
        repository: Repository<T>,
        items: Set<T>?,
        updatedTypes: MutableList<CollectedDataType>,
        type: CollectedDataType,
        silentUpdate: Boolean = false,
        now: Long,
        error: String? = null,
    ) {
        if (items != null) {
            repository.append(items, now, error)
            // A silent update stores data but keeps lastCollectTime, so isCollectedDuring does not
            // see it.
            if (!silentUpdate)
                lastCollectTime.value = now

            updatedTypes.add(type)
        }
    }

    /**
     * Same rules as appendIfNotNull, except that the repository's contents are replaced instead of
     * extended.
     */
    private fun <T : Item> replaceIfNotNull(
        repository: Repository<T>,
        items: Set<T>?,
        updatedTypes: MutableList<CollectedDataType>,
        type: CollectedDataType,
        silentUpdate: Boolean = false,
        now: Long,
        error: String? = null,
    ) {
        if (items != null) {
            repository.replace(items, now, error)
            if (!silentUpdate)
                lastCollectTime.value = now
            updatedTypes.add(type)
        }
    }

    /**
     * Supplies the logger used by update.
     */
    companion object : KLogging()

    /**
     * Returns the live repository held in the field, so readers see later updates.
     */
    fun getAppItemsRepo() = appItemsRepo
    fun getCellItemsRepo() = cellItemsRepo
    fun getDeviceItemsRepo() = deviceItemsRepo
    fun getGpsItemsRepo() = gpsItemsRepo
    fun getPcAppItemsRepo() = pcAppItemsRepo
    fun getWiFiItemsRepo() = wiFiItemsRepo
}
