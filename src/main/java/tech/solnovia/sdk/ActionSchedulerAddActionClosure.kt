/*
 * Runs the wrapped action with its session only if that session is still active when invoked.
 */
package tech.solnovia.sdk

internal class ActionSchedulerAddActionClosure internal constructor(
    private val session: Session,
    private val action: suspend (Session) -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (session.isActive()) {
            action(session)
        }
    }
}
