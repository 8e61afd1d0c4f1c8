/*
 * Bundles a name and a time value with a suspend callback to run.
 */
package tech.solnovia.sdk

class Action(
    val name: String,
    val callTime: Long,
    val callAction: suspend () -> Unit,
)
