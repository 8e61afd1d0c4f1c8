/*
 * Wraps one status poll as a suspend function taking a coroutine scope. Each call asks
 * checker.xpointApi for the stored session's status, sending the stored ClientInfo inside a
 * CommonRequest, and ignores the scope.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest

internal class CheckerCheckStatusClosure(
        private val checker: Checker,
        private val session: Session,
        private val clientInfo: ClientInfo,
) : suspend (CoroutineScope) -> CheckStatus {
    override suspend fun invoke(scope: CoroutineScope): CheckStatus {
        return checker.xpointApi.checkStatus(
                session,
                CommonRequest(clientInfo)
        )
    }
}
