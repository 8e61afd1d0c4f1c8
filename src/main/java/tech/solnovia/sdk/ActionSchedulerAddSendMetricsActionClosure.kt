/*
 * Scheduled action calling ActionScheduler.sendMetrics, which reports session metrics and requeues
 * itself one work period later.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddSendMetricsActionClosure internal constructor(
    private val scheduler: ActionScheduler
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        scheduler.sendMetrics(session)
    }
}
