/*
 * Fires once the allow timeout passes and calls session.lastResult(true), discarding the result.
 */
package tech.solnovia.sdk

internal class ActionSchedulerCheckResultTimeoutClosure internal constructor() : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        session.lastResult(true)
    }
}
