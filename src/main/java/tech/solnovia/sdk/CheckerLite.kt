/*
 * Runs a one-shot lite check for the session under `key`. It returns the session's ALLOWED last
 * result directly when that is allowed. Otherwise it times a `CommonSdkLiteCheckClosure` that
 * passes its metric request back through a one-slot channel. The request, with the collector's
 * metrics added, is then sent in a background coroutine, and the session's last result is
 * returned.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType
import tech.solnovia.freeze

internal class CheckerLite(
    private val sdk: CommonSdk,
    private val key: SessionKey
) : XpointSdkApi.Checker {
    @Throws(XpointSdkException::class)
    override fun check(): CheckResult {
        // Passes force = false, so a stored ALLOWED result can be returned without any API call.
        return check(false)
    }

    @Throws(XpointSdkException::class)
    override fun check(force: Boolean): CheckResult {
        return sdk.wrapExceptionIfNeeded {
            CommonSdk.logger.d("-->> lite check")
            // Only the session is taken from the returned pair; the second component is ignored
            // here.
            val (session) = sdk.sessionManager.createOrGetForStarting(key, false)
            session.updateListener(sdk.listener)
            // An already allowed result is reused unless a fresh check is forced
            if (!force) {
                val lastResult = session.lastResult(false)
                if (lastResult.status == CheckResponseStatus.ALLOWED) {
                    return@wrapExceptionIfNeeded lastResult
                }
            }
            // Runs after the reuse shortcut, so a reused result is returned without this check.
            sdk.checkIfInitiated()
            sdk.doApiCall {
                val chan = Channel<MetricRequest>(1).freeze()
                session.metricCollector.measureTime(
                    MetricType.TIME_TO_FIRST_CHECK,
                    CommonSdkLiteCheckClosure(session, this, sdk, chan)
                )
                // Suspends until the closure sends a request into the channel.
                val requestWrapper = chan.receive()
                // Metrics from the collector are appended to the metrics already carried by the
                // request.
                val request = requestWrapper.copy(metrics = requestWrapper.metrics + session.metricCollector.retrieve())
                // The upload runs in `apiInteractionScope`, so `doApiCall` does not wait for the
                // metrics to be sent.
                sdk.apiInteractionScope.launch(
                    block = CommonSdkSendLiteMetricsClosure(sdk, session, request)
                )
            }
            // The value returned is the session's last result as read after `doApiCall` finishes.
            session.lastResult(false)
        }
    }
}
