package tech.solnovia

class CasList<V> {

    private val ref = AtomicReference<List<V>>(emptyList())

    fun clear() {
        ref.value = emptyList()
    }

    fun add(value: V) {
        update { it + value }
    }

    /**
     * Retries until no other writer changed the list in between; updater may run several times, so
     * it must be pure.
     */
    fun update(updater: (List<V>) -> List<V>) {
        var cur: List<V> = ref.value
        while (true) {
            val upd = updater(cur)
            val prev = ref.compareAndSwap(cur, upd)
            // Compared by identity: an equal list written concurrently is another instance, so the
            // update runs again on it.
            if (cur === prev) return
            cur = prev
        }
    }

    fun snapshot(): List<V> {
        return ref.value
    }

}
