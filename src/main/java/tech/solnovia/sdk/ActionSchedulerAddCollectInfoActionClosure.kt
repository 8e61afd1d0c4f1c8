/*
 * Scheduled action calling ActionScheduler.collectInfo, which refreshes coordinates and requeues
 * collection one work period later.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddCollectInfoActionClosure internal constructor(
    private val scheduler: ActionScheduler
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        scheduler.collectInfo(session)
    }
}
