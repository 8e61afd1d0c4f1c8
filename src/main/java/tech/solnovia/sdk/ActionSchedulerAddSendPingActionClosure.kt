/*
 * Scheduled action calling ActionScheduler.sendPing, which pings and then either keeps pinging or
 * forces a check.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddSendPingActionClosure internal constructor(
    private val scheduler: ActionScheduler
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        scheduler.sendPing(session)
    }
}
