/*
 * No-argument function object that always returns the Long value 0L.
 */
package tech.solnovia.sdk

internal object ClientConfigZeroTimeClosure : () -> Long {
    override fun invoke(): Long = 0L
}
