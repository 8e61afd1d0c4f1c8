/*
 * Remembers the last timestamp seen, process-wide, to detect a clock going backwards.
 */
package tech.solnovia.sdk

import tech.solnovia.AtomicReference

object ObservedTime {
    private val lastObservedTime = AtomicReference<Long>(0)

    fun isTimeIncreasing(newTimestamp: Long): Boolean {
        // The new value is stored even when it is older: 500 then 400 gives false, then 450 gives
        // true.
        val last = lastObservedTime.value.also { lastObservedTime.value = newTimestamp }
        return last <= newTimestamp
    }

    fun updateObservedTime(newTimestamp: Long) {
        lastObservedTime.value = newTimestamp
    }
}
