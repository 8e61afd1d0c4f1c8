package tech.solnovia

import kotlin.time.Duration

class CasMap<K, V> {

    /**
     * The map is never changed in place. Every write swaps in a new map, so readers always see a
     * complete state.
     */
    private val ref = AtomicReference<Map<K, V>>(emptyMap())

    operator fun get(key: K): V? {
        return ref.value[key]
    }

    operator fun set(key: K, value: V) {
        update { it + (key to value) }
    }

    fun remove(key: K) {
        update { it - key }
    }

    /**
     * Retries until no other writer changed the map in between; updater may run several times, so
     * it must be pure.
     */
    fun update(updater: (Map<K, V>) -> Map<K, V>) {
        var cur: Map<K, V> = ref.value
        while (true) {
            val upd = updater(cur)
            val prev = ref.compareAndSwap(cur, upd)
            // Compared by identity: the swap took effect only when the returned value is the very
            // map that was read.
            if (cur === prev) return
            // Retry against the map another writer stored.
            cur = prev
        }
    }

    fun snapshot(): Map<K, V> {
        return ref.value
    }

    companion object {
        fun <K, V> forCache(): CasMap<K, V> = CasMap()
    }
}

/**
 * Returns the value stored for key while it is younger than ttl by clock; otherwise, or with
 * ignoreCache, runs block and stores its value with the time. A failing block stores nothing.
 */
suspend fun <K, V> CasMap<K, Pair<V, Long>>.getOrPutExpiring(
    key: K,
    ttl: Duration,
    clock: () -> Long,
    ignoreCache: Boolean = false,
    block: suspend () -> V
): V {
    val cached = this[key]
    // Example: a ttl of 5 minutes is 300000 ms. With a value stored at 1000, a read at 300999 hits
    // and a read at 301000 runs block.
    if (!ignoreCache && cached != null && clock() - cached.second < ttl.inWholeMilliseconds) {
        return cached.first
    }
    // Not atomic: concurrent callers can each run block, and the last write wins. The stored time
    // is read after block, so ttl counts from its end.
    val value = block()
    this[key] = value to clock()
    return value
}
