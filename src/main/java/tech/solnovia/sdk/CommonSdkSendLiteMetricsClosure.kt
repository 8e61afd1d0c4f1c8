/*
 * Sends one already-enriched metric request for the given session through the SDK's xpoint API
 * when invoked. The scope argument is not used.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import tech.solnovia.dto.MetricRequest

internal class CommonSdkSendLiteMetricsClosure(
    private val sdk: CommonSdk,
    private val session: Session,
    private val enrichedMetricRequest: MetricRequest,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Sending failures are ignored.
        runCatching { sdk.xpointApi.metrics(session, enrichedMetricRequest) }
    }
}
