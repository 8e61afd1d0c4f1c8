/*
 * Holds a single clock offset atomically: estimateDifference sets it from a ping and
 * convertToServerTime subtracts it from client times.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging

import tech.solnovia.AtomicReference

class ServerTimeEstimator {
    private val timeDiffInMillis = AtomicReference(0L)

    fun convertToServerTime(clientTime: Long): Long {
        // Subtracts the stored offset, e.g. client 100000 with diff 2000 gives 98000.
        return clientTime - timeDiffInMillis.value
    }

    fun estimateDifference(serverTime: Long?, beforePing: Long, afterPing: Long) {
        if (serverTime != null) {
            // The offset uses only beforePing, e.g. before 100000 and server 98000 give 2000;
            // afterPing is only logged.
            val timeDiff = beforePing - serverTime
            timeDiffInMillis.value = timeDiff
            logger.d("Time difference ${timeDiff / 1000} sec, server: $serverTime, client: $beforePing $afterPing")
        } else {
            logger.d("Time difference reset")
        }
    }

    companion object : KLogging()
}
