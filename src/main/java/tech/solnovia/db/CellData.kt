package tech.solnovia.db

import android.os.Build
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import tech.solnovia.dto.CellItem
import java.util.concurrent.TimeUnit

class CellData(
    val lac: Int,
    val cid: Int,
    val signalStrength: Int,
    val cellType: String,
    val lastSeen: Long,
    val elapsedRealtimeMillis: Long,
    val uptimeMillis: Long,
    val mcc: String? = null,
    val mnc: String? = null,
    val rfcn: Int = 0,
    val psc: Int = 0
) : Record(), Comparable<CellData> {

    /**
     * Ordering uses the exact timestamp, then lastSeen. Equality instead compares five-minute
     * steps, so two items can be equal but still compare non-zero.
     */
    override fun compareTo(other: CellData): Int {
        return (timestamp.compareTo(other.timestamp).takeIf { it != 0 }
            ?: lastSeen.compareTo(other.lastSeen))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CellData) return false

        // Times are bucketed into 300000 ms steps. For example, 299999 and 300000 are only 1 ms
        // apart but fall in steps 0 and 1, so they are not equal.
        if (timestamp.getTimeStep() != other.timestamp.getTimeStep()) return false
        if (lastSeen.getTimeStep() != other.lastSeen.getTimeStep()) return false
        if (lac != other.lac) return false
        if (cid != other.cid) return false
        if (signalStrength != other.signalStrength) return false
        if (cellType != other.cellType) return false
        if (elapsedRealtimeMillis != other.elapsedRealtimeMillis) return false
        if (uptimeMillis != other.uptimeMillis) return false
        if (mcc != other.mcc) return false
        if (mnc != other.mnc) return false
        if (rfcn != other.rfcn) return false
        if (psc != other.psc) return false

        return true
    }

    /**
     * This hashes the same step values that equals compares, keeping equal objects' hashes
     * identical.
     */
    override fun hashCode(): Int {
        var result = timestamp.getTimeStep().hashCode()
        result = 31 * result + lastSeen.getTimeStep().hashCode()
        result = 31 * result + lac.hashCode()
        result = 31 * result + cid.hashCode()
        result = 31 * result + signalStrength
        result = 31 * result + cellType.hashCode()
        result = 31 * result + elapsedRealtimeMillis.hashCode()
        result = 31 * result + uptimeMillis.hashCode()
        result = 31 * result + (mcc?.hashCode() ?: 0)
        result = 31 * result + (mnc?.hashCode() ?: 0)
        result = 31 * result + rfcn
        result = 31 * result + psc
        return result
    }

    companion object {

        private val CELL_TYPE_GSM = `Deobfuscator$sdk$Release`.getString(-64708152172L)
        private val CELL_TYPE_CDMA = `Deobfuscator$sdk$Release`.getString(-81888021356L)
        private val CELL_TYPE_LTE = `Deobfuscator$sdk$Release`.getString(-103362857836L)
        private val CELL_TYPE_WCDMA = `Deobfuscator$sdk$Release`.getString(-120542727020L)

        // timestamps are compared in five-minute steps
        private val CELL_TIMESTAMP_STEP = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)

        /**
         * Integer division truncates toward zero, so a negative time below one step shares step 0
         * with small positive times.
         */
        private fun Long.getTimeStep(): Long {
            return this / CELL_TIMESTAMP_STEP
        }

        /**
         * Runs provide on SDK level minSdk or newer and fallback below it. This lets the string
         * getters added in P fall back to the older int getters.
         */
        private fun <T, R> T.getValue(
            minSdk: Int,
            provide: (T) -> R,
            fallback: ((T) -> R)
        ): R {
            return if (Build.VERSION.SDK_INT >= minSdk) {
                provide(this)
            } else {
                fallback(this)
            }
        }

        /**
         * Int.MAX_VALUE is the platform's "unavailable" value for cell identity fields, and it
         * maps to null rather than "2147483647".
         */
        private fun getSourceString(value: Int): String? {
            return value
                .takeIf { it != Int.MAX_VALUE }?.toString()
        }

        /**
         * Returns null for cell types other than GSM, CDMA, LTE and WCDMA.
         */
        internal fun CellInfo.toCellItem(): CellItem? {
            // convert timestamp in CellInfo to the milliseconds
            val timestamp = (timeStamp / 1e6).toLong()
            // Both clocks are sampled once, so every item from this call carries the same values.
            val elapsed = SystemClock.elapsedRealtime()
            val uptime = SystemClock.uptimeMillis()

            return when (this) {
                is CellInfoGsm -> {
                    CellItem(
                        `Deobfuscator$sdk$Release`.getString(-176377301868L),
                        cellIdentity.lac,
                        cellIdentity.cid,
                        cellSignalStrength.dbm,
                        `Deobfuscator$sdk$Release`.getString(-180672269164L),
                        timestamp,
                        elapsed,
                        uptime,
                        cellIdentity.getValue(
                            Build.VERSION_CODES.P,
                            { it.mccString },
                            { getSourceString(it.mcc) }),
                        cellIdentity.getValue(
                            Build.VERSION_CODES.P,
                            { it.mncString },
                            { getSourceString(it.mnc) }),
                        cellIdentity.arfcn,
                        cellIdentity.bsic
                    )
                }
                is CellInfoCdma -> {
                    // CDMA has no MCC, MNC, channel or code fields here. Network and base station
                    // IDs fill the lac and cid slots, and the rest are null or 0.
                    CellItem(
                        `Deobfuscator$sdk$Release`.getString(-197852138348L),
                        cellIdentity.networkId,
                        cellIdentity.basestationId,
                        cellSignalStrength.dbm,
                        `Deobfuscator$sdk$Release`.getString(-202147105644L),
                        timestamp,
                        elapsed,
                        uptime,
                        null,
                        null,
                        0,
                        0,
                    )
                }
                is CellInfoLte -> {
                    CellItem(
                        `Deobfuscator$sdk$Release`.getString(-223621942124L),
                        cellIdentity.tac,
                        cellIdentity.ci,
                        cellSignalStrength.dbm,
                        `Deobfuscator$sdk$Release`.getString(-227916909420L),
                        timestamp,
                        elapsed,
                        uptime,
                        cellIdentity.getValue(
                            Build.VERSION_CODES.P,
                            { it.mccString },
                            { getSourceString(it.mcc) }),
                        cellIdentity.getValue(
                            Build.VERSION_CODES.P,
                            { it.mncString },
                            { getSourceString(it.mnc) }),
                        cellIdentity.earfcn,
                        cellIdentity.pci,

                        )
                }
                is CellInfoWcdma -> {
                    CellItem(
                        `Deobfuscator$sdk$Release`.getString(-245096778604L),
                        cellIdentity.lac,
                        cellIdentity.cid,
                        cellSignalStrength.dbm,
                        `Deobfuscator$sdk$Release`.getString(-249391745900L),
                        timestamp,
                        elapsed,
                        uptime,
                        cellIdentity.getValue(
                            Build.VERSION_CODES.P,
                            { it.mccString },
                            { getSourceString(it.mcc) }),
                        cellIdentity.getValue(
                            Build.VERSION_CODES.P,
                            { it.mncString },
                            { getSourceString(it.mnc) }),
                        cellIdentity.uarfcn,
                        cellIdentity.psc
                    )
                }
                else -> null
            }
        }

        /**
         * Copies the stored record, including its id and timestamp, into a CellItem tagged with
         * the given aaid.
         */
        internal fun CellData.toCellItem(aaid: String): CellItem {
            return CellItem(
                adId = aaid,
                lac = lac,
                cid = cid,
                signalStrength = signalStrength,
                cellType = cellType,
                lastSeen = lastSeen,
                elapsedRealtimeMillis = elapsedRealtimeMillis,
                uptimeMillis = uptimeMillis,
                mcc = mcc,
                mnc = mnc,
                rfcn = rfcn,
                psc = psc,
                timestamp = timestamp,
                localId = id
            )
        }
    }
}
