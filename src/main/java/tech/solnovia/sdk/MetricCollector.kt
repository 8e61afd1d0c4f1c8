/*
 * Collects duration metrics in an atomically swapped list. The measure methods time a suspending
 * or a plain block, addMeasurement records a given value, and retrieve returns everything so far
 * and resets the list to empty.
 */
package tech.solnovia.sdk

import tech.solnovia.AtomicReference
import tech.solnovia.dto.MetricItem
import tech.solnovia.dto.MetricType

class MetricCollector(private val currentTimeMillis: () -> Long) {
    private val items = AtomicReference<List<MetricItem>>(emptyList())

    fun retrieve(): List<MetricItem> {
        return items.value.also { items.value = emptyList() }
    }

    suspend fun <T> measureTime(metricType: MetricType, doSomething: suspend () -> T): T {
        val start = currentTimeMillis()
        // If the block throws, nothing is recorded, because the measurement comes after the call.
        val result = doSomething()
        measureDurationTillNow(metricType, start)
        return result
    }

    fun <T> measureTimeBlocking(metricType: MetricType, doSomething: () -> T): T {
        val start = currentTimeMillis()
        val result = doSomething()
        measureDurationTillNow(metricType, start)
        return result
    }

    fun measureDurationTillNow(metricType: MetricType, start: Long) =
        items.let {
            // += builds a new list and stores it, replacing the whole reference.
            it.value += MetricItem(metricType, currentTimeMillis() - start)
        }

    fun addMeasurement(metricType: MetricType, milliseconds: Long) =
        items.let {
            it.value += MetricItem(metricType, milliseconds)
        }
}
