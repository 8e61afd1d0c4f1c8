/*
 * Suspending task that submits a client-side deny for a session, result and reason; an Exception
 * from the submitter is logged, not rethrown.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

internal class CommonSdkSubmitClientSideDenyClosure(
    private val sdk: CommonSdk,
    private val session: Session,
    private val result: CheckResult,
    private val reason: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            sdk.clientSideDenySubmitter.trySubmit(session, result, reason)
        } catch (ex: Exception) {
            CommonSdk.logger.e("clientSideDenySubmitter failed", ex)
        }
    }

}
