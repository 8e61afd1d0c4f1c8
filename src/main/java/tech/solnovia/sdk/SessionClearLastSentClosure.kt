/*
 * Maps any map of last-sent times by data type to an empty map, clearing it.
 */
package tech.solnovia.sdk

internal object SessionClearLastSentClosure : (Map<CollectedDataType, Long>) -> Map<CollectedDataType, Long> {
    override fun invoke(it: Map<CollectedDataType, Long>): Map<CollectedDataType, Long> {
        return emptyMap()
    }
}
