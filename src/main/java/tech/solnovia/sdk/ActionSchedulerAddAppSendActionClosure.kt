/*
 * Scheduled action that calls ActionScheduler.sendApps once; nothing requeues it afterwards.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddAppSendActionClosure internal constructor(
    private val scheduler: ActionScheduler
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        scheduler.sendApps(session)
    }
}
