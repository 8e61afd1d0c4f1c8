package tech.solnovia.dto

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import tech.solnovia.currentTimestamp

@Serializable
data class PcAppItem(
    override val adId: String,
    val name: String,
    val path: String,
    val executablePath: String? = null,
    val modified: Long? = null,
    val source: String? = null,
    val version: String? = null,
    val launched: Int? = null,
    val connections: List<String>? = null,
    val deps: String? = null,
    val fingerprint: String? = null,
    @Required
    override val timestamp: Long = currentTimestamp,
    override val localId: Long? = null
) : Item, Comparable<PcAppItem> {
    override fun compareTo(other: PcAppItem): Int {
        // Higher launched values sort first and items with none come last; equal launched values
        // fall back to path order.
        if (launched != other.launched) {
            return compareValues(other.launched, launched)
        }

        return path.compareTo(other.path)
    }
}
