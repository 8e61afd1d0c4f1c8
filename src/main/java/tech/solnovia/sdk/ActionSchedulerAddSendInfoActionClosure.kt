/*
 * Scheduled action calling ActionScheduler.sendInfo, which sends and then requeues itself after
 * the default interval.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddSendInfoActionClosure internal constructor(
    private val scheduler: ActionScheduler
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        scheduler.sendInfo(session)
    }
}
