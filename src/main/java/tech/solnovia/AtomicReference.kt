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
     * comparing.
     */
    fun compareAndSwap(expected: T, newValue: T): T {
        return if (ref.compareAndSet(expected, newValue)) expected else ref.get()
    }
}
