/*
 * Runs a one-off location check. It marks the session as waiting, then starts resolving the client
 * config and API host on the given scope. GPS and device info are collected while that runs. A
 * Checker then runs, and its send step waits for the host resolution before it times the GPS
 * upload.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType

internal class CommonSdkLiteCheckClosure(
    private val session: Session,
    private val scope: CoroutineScope,
    private val sdk: CommonSdk,
    private val metricChannel: Channel<MetricRequest>,
) : suspend () -> CheckResult? {

    override suspend fun invoke(): CheckResult? {
        // This is set first, so the session holds waitingEmptyCheckResult while the steps below
        // run.
        session.updateCheckResult(waitingEmptyCheckResult)
        // Resolves the API host in parallel with GPS collection; failures are ignored.
        val job = scope.launch {
            runCatching {
                val clientConfig = sdk.clientConfigService.getClientConfig(session.clientKey, session.environmentType.routingServiceURL)
                session.clientConfig = clientConfig
                val area = session.jurisdictionArea()
                // With no jurisdiction area, a null id is passed to selectApiForJA along with the
                // 30-second value.
                session.apiHost = clientConfig.selectApiForJA(area?.id, 30.seconds)
            }
        }
        session.metricCollector.measureTime(MetricType.GPS_COLLECTION_TIME) {
            sdk.environment.actualizeGps(
                session.workPeriod(),
                session.metricCollector,
            )
        }
        // Device info is refreshed only when older than 10 seconds, without an app scan.
        sdk.environment.updateDeviceInfoIfNeeded(10.seconds, updateAnyway = false, appScanNeeded = false, session.metricCollector)
        val checker = Checker(sdk.xpointApi, sdk.environment, metricChannel, sdk.services.currentTimeMillis, apiInteractionContext = sdk.apiInteractionContext)
        // The check is forced, not deferred, and makes a single attempt.
        return checker.check(session, requestType = CheckRequestType.FORCE, ignoreDelay = true, isFirstCheck = true) { _, _ ->
            job.join()
            // This runs after job.join(), so sendGps sees whatever apiHost the launched block set.
            // If that block failed before assigning it, the earlier value is still in place.
            session.metricCollector.measureTime(MetricType.GPS_SEND_TIME) {
                sdk.sender.sendGps(session)
            }
        }
    }
}
