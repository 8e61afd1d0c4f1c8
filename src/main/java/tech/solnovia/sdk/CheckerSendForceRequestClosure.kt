/*
 * Binds a session, ClientInfo, the checkProgressBase string and a MetricBuilder into a suspend
 * function of a scope. Each call forwards these to checker.sendForceRequest and returns its
 * possibly null CheckStatus, leaving the scope argument unused.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo

internal class CheckerSendForceRequestClosure(
        private val checker: Checker,
        private val session: Session,
        private val clientInfo: ClientInfo,
        private val checkProgressBase: String,
        private val metricBuilder: MetricBuilder,
) : suspend (CoroutineScope) -> CheckStatus? {
    override suspend fun invoke(scope: CoroutineScope): CheckStatus? {
        return checker.sendForceRequest(session, clientInfo, checkProgressBase, metricBuilder)
    }
}
