package tech.solnovia

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.time.Duration.Companion.seconds

class CasMapTest {
    @Test
    fun getOrPutExpiringKeepsAValueForItsTtlOnly() = runBlocking {
        val cache = CasMap.forCache<String, Pair<Int, Long>>()
        var now = 0L
        var loads = 0
        suspend fun get(ignoreCache: Boolean = false) =
            cache.getOrPutExpiring("key", 60.seconds, { now }, ignoreCache) { ++loads }

        assertEquals(1, get())
        // 59_999 ms is still inside the 60 s TTL, so the cached 1 comes back.
        now = 59_999
        assertEquals(1, get())
        // At exactly 60_000 the value has expired and a new load gives 2.
        now = 60_000
        assertEquals(2, get())
        // ignoreCache loads again even while the cached value is fresh.
        assertEquals(3, get(ignoreCache = true))
        // A failing loader throws to the caller and stores nothing, as the key set below shows.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { cache.getOrPutExpiring("other", 60.seconds, { now }) { error("down") } }
        }
        assertEquals(setOf("key"), cache.snapshot().keys)
    }
}
