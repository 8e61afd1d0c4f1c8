/*
 * Scheduled action that pings once through the Pinger and ignores the returned reinit flag.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddCheckConnectionActionClosure internal constructor(
    private val pinger: Pinger
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        pinger.doPing(session)
    }
}
