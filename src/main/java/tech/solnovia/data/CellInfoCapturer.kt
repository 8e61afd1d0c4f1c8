package tech.solnovia.data

import android.os.Build
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.TelephonyManager

import co.touchlab.kermit.KLogging

import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`

import tech.solnovia.db.CellData
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CollectionError
import tech.solnovia.sdk.PermissionChecker

class CellInfoCapturer(
    private val telephonyManager: TelephonyManager?,
    private val permissionChecker: PermissionChecker,
) {
    companion object : KLogging()

    suspend fun getCellItems(): Pair<Set<CellItem>?, CollectionError?> {
        /**
         * Without a telephony manager or location permission nothing is read, and the result
         * carries DENIED with no cell set.
         */
        if (telephonyManager == null || !permissionChecker.hasLocationPermissions) {
            return Pair(null, CollectionError.DENIED)
        }
        logger.d { `Deobfuscator$sdk$Release`.getString(-14847985585004L) }
        val cellInfo = telephonyManager.allCellInfo
        /**
         * Before Android Q there is no fresh update request, so only the cached allCellInfo list
         * is used.
         */
        val cellInfoApi29 = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            emptyList<CellInfo>()
        } else {
            CellUtilsApi29.getCellInfo(telephonyManager)
        }
        /**
         * Cached and freshly requested cells are joined; a null cached list counts as empty, and
         * duplicates fold away in the set below.
         */
        val cellInfoList = (cellInfo ?: emptyList()) + cellInfoApi29
        logger.d {
            `Deobfuscator$sdk$Release`.getString(-14968244669292L) + cellInfoList.size +
                `Deobfuscator$sdk$Release`.getString(-15045554080620L)
        }
        // Remove inaccurate data and map it to CellItem
        val cells = cellInfoList.filter { it.timeStamp > 0 }.mapNotNull { try {with(CellData) { it.toCellItem() }} catch (e: Throwable) { null }}.toSet()
        logger.d {
            `Deobfuscator$sdk$Release`.getString(-15079913818988L) + cells.size +
                `Deobfuscator$sdk$Release`.getString(-15157223230316L)
        }
        val lastSeen = cells.map { it.lastSeen }
        /**
         * With no cells the max falls back to 0 and the min to Long.MAX_VALUE, so the logged range
         * reads inverted.
         */
        val lastSeenMax = lastSeen.maxOrNull() ?: 0L
        val lastSeenMin = lastSeen.minOrNull() ?: Long.MAX_VALUE
        logger.d {
            `Deobfuscator$sdk$Release`.getString(-15230237674348L) + lastSeenMin +
                `Deobfuscator$sdk$Release`.getString(-15333316889452L) + lastSeenMax + "'"
        }

        logger.d {
            `Deobfuscator$sdk$Release`.getString(-15350496758636L) + SystemClock.uptimeMillis() +
                `Deobfuscator$sdk$Release`.getString(-15414921268076L) + SystemClock.elapsedRealtime()
        }

        return Pair(cells, null)
    }

    /**
     * The cells of [getCellItems] with one item per cell (type, mcc, mnc, lac, cid, rfcn, psc), the
     * one seen last, since a cell read from both the cached and the fresh list differs in its times.
     */
    suspend fun getSmallCells(): Pair<Set<CellItem>?, CollectionError?> {
        val (cells, error) = getCellItems()
        val latest = cells?.groupBy { listOf(it.cellType, it.mcc, it.mnc, it.lac, it.cid, it.rfcn, it.psc) }
            ?.values?.map { readings -> readings.maxBy { it.lastSeen } }
        return Pair(latest?.toSet(), error)
    }
}
