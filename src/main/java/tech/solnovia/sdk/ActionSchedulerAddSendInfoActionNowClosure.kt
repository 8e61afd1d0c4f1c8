/*
 * Scheduled action that sends once through the Sender with apps off, without environment refresh
 * or requeuing.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddSendInfoActionNowClosure internal constructor(
    private val sender: Sender
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        sender.send(session, false)
    }
}
