/*
 * Accumulates timing metrics for one check, reading the clock through the supplied function. Each
 * finish method needs its matching start first; otherwise requireNotNull throws
 * IllegalArgumentException. Force-result timings are kept as attempts and summarized only in
 * build, which returns a MetricRequest over the accumulated list.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.MetricItem
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType

class MetricBuilder(private val currentTimeMillis: () -> Long) {
    private var initForce: Long? = null
    private var forceResult: Long? = null
    private var start: Long? = null

    private val attempts = ArrayList<Long>()
    private val items = ArrayList<MetricItem>()

    fun start() {
        start = currentTimeMillis()
    }

    fun finish(sessionStartTimestamp: Long?) {
        items += MetricItem(MetricType.FULL_TIME, currentTimeMillis() - requireNotNull(start))

        if (sessionStartTimestamp != null) {
            // Measured from the given session start, so it covers the time since that session
            // began, not just since start().
            items += MetricItem(MetricType.TIME_TO_FIRST_CHECK, currentTimeMillis() - sessionStartTimestamp)
        }
    }

    fun initForceStart() {
        initForce = currentTimeMillis()
    }

    fun initForceFinish() {
        items += MetricItem(MetricType.INIT_REQUEST_RESPONSE_TIME, currentTimeMillis() - requireNotNull(initForce))
    }

    fun forceResultStart() {
        forceResult = currentTimeMillis()
    }

    fun forceResultFinish() {
        attempts += currentTimeMillis() - requireNotNull(forceResult)
    }

    fun build(checkRequestId: String, clientInfo: ClientInfo, metrics: List<MetricItem>): MetricRequest {
        // The attempt metrics are added only when at least one attempt was recorded; the extra
        // metrics always are.
        if (attempts.size > 0) {
            items += MetricItem(MetricType.NUM_OF_ATTEMPTS, attempts.size.toLong())
            // average() gives a Double that toLong truncates: attempts of 10 and 15 ms give 12.
            items += MetricItem(MetricType.AVERAGE_FORCE_RESULT_TIME, attempts.average().toLong())
        }
        items.addAll(metrics)
        return MetricRequest(checkRequestId, clientInfo, items)
    }
}
