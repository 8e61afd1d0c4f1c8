/*
 * Contract for starting background work tied to a given session.
 */
package tech.solnovia.sdk

interface ActionExecutor {
    fun launch(session: Session)
}
