package tech.solnovia.sdk

/**
 * Reports the session's last result with true when run.
 */
internal class ActionSchedulerIntervalCheckClosure2 internal constructor() : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        session.lastResult(true)
    }
}
