package tech.solnovia.sdk

import kotlin.time.Duration.Companion.seconds
import tech.solnovia.dto.CheckRequestType

/**
 * Checks the session now: its data is collected and sent, then the check api answers, through the
 * forced check when force is set. Without force, an ALLOWED result still in force is returned.
 */
internal class CommonSdkSessionCheckClosure(
    private val sdk: CommonSdk,
    private val key: SessionKey,
    private val force: Boolean,
) : () -> CheckResult {
    override operator fun invoke(): CheckResult {
        val (session) = sdk.sessionManager.createOrGetForStarting(key, false)
        session.updateListener(sdk.listener)
        if (!force) {
            val lastResult = session.lastResult(false)
            // Only ALLOWED short-circuits; any other stored status leads to a new check.
            if (lastResult.status == CheckResponseStatus.ALLOWED) return lastResult
        }
        // This runs after the cached return, so a stored ALLOWED is returned even before this
        // check.
        sdk.checkIfInitiated()
        return sdk.doApiCall {
            val config = sdk.clientConfigService.getClientConfig(session.clientKey, session.environmentType.routingServiceURL)
            session.clientConfig = config
            session.apiHost = config.selectApiForJA(session.jurisdictionArea()?.id, 30.seconds)
            val requestType = if (force) CheckRequestType.FORCE else CheckRequestType.INTERVAL
            // A null from the checker falls back to the session's last result.
            sdk.checker.check(session, requestType, false, false, CommonSdkUpdateAndSendClosure(sdk))
                ?: session.lastResult(false)
        }
    }
}
