/*
 * Declares storage for a set of timestamped items that supports replacing or appending them along
 * with an error and reading back recorded errors.
 */
package tech.solnovia.sdk

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import tech.solnovia.dto.Item

internal interface Repository<T: Item> {
    fun newestItemTimestamp(): Long
    fun getItems(previousReadTimestamp: Long): Set<T>?
    fun replace(items: Set<T>, timestamp: Long, error: String?)
    fun append(items: Set<T>, timestamp: Long, error: String?)

    /**
     * For example, with newest 1000 ms, current 61000 ms and one minute allowed, the 60000 ms gap
     * meets the limit and counts as outdated.
     */
    fun isOutdated(currentTimestamp: Long, allowedDelay: Duration) =
        (currentTimestamp - newestItemTimestamp()).toDuration(DurationUnit.MILLISECONDS) >= allowedDelay

    fun getErrors(): List<String>
}
