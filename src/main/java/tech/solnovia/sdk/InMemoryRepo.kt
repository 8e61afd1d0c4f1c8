/*
 * Stores batches of items, each with its write timestamp and an optional error, as an immutable
 * list that is swapped whole on each write. append adds a batch after pruning old ones, replace
 * discards all history, and getItems merges every batch written at or after a given read time.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import tech.solnovia.AtomicReference
import tech.solnovia.freeze
import tech.solnovia.dto.Item
import kotlin.time.Duration.Companion.minutes

class InMemoryRepo<T : Item> : Repository<T> {
    data class DataWithTimestamp<T : Item>(val timestamp: Long, val data: Set<T>, val error: String? = null)

    private val reference = AtomicReference<List<DataWithTimestamp<T>>>(emptyList())

    private val newestItemTimestampRef = AtomicReference<Long>(0)
    override fun newestItemTimestamp(): Long = newestItemTimestampRef.value

    override fun append(items: Set<T>, timestamp: Long, error: String?) {
        val new = DataWithTimestamp(timestamp, items, error)
        // keeps only non-empty entries younger than storingTimeout
        val full = reference.value.filter {
            // Example: with timestamp 400000 and an entry at 100000, 100000 + 300000 is not
            // greater than 400000, so that entry is dropped. Older empty batches are dropped too,
            // along with their errors.
            timestamp < it.timestamp + storingTimeout && it.data.isNotEmpty()
        } + new
        reference.value = full.freeze()
        newestItemTimestampRef.value = full.maxOfOrNull { it.timestamp } ?: 0
    }

    override fun replace(items: Set<T>, timestamp: Long, error: String?) {
        reference.value = listOf(DataWithTimestamp(timestamp, items, error)).freeze()
        // Unlike append, this takes the newest timestamp from the items themselves, and 0 when the
        // set is empty.
        newestItemTimestampRef.value = items.maxOfOrNull { it.timestamp } ?: 0
    }

    override fun getItems(previousReadTimestamp: Long): Set<T>? {
        val set = mutableSetOf<T>()
        var found = false
        reference.value.forEach {
            if (it.timestamp >= previousReadTimestamp) {
                set.addAll(it.data)
                found = true
            }
        }
        // null means no batch was at or after previousReadTimestamp. An empty set means matching
        // batches existed but held no items.
        return if (found) {
            set.toSet()
        } else {
            null
        }
    }

    override fun getErrors(): List<String> {
        return reference.value.mapNotNull { it.error }
    }

    companion object : KLogging() {
        val storingTimeout = 5.minutes.inWholeMilliseconds
    }
}
