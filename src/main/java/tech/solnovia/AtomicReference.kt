package tech.solnovia

class AtomicReference<T>(
    value: T,
) {
    private val ref = java.util.concurrent.atomic.AtomicReference(value)

    var value: T
        get() = ref.get()
        set(value) = ref.set(value)

    /**
     * Returns expected on success, otherwise the value seen now, so callers detect failure by
     * comparing identity. A value put back to expected between the failed swap and the read is
     * swapped again rather than reported as a success.
     */
    fun compareAndSwap(expected: T, newValue: T): T {
        while (true) {
            if (ref.compareAndSet(expected, newValue)) return expected
            val now = ref.get()
            if (now !== expected) return now
        }
    }
}
