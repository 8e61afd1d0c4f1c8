package tech.solnovia.db

import tech.solnovia.currentTimestamp

/**
 * Base of the stored records: the local id, null until stored, and the creation time.
 */
abstract class Record {
    var id: Long? = null
    /**
     * Fixed at construction. A data class copy() of a subclass gets a new time and a null id.
     */
    val timestamp: Long = currentTimestamp
}
