package tech.solnovia.sdk

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
class PeriodicCheckerTest {
    @Test
    fun periodicCheckersDeliverResultsAndEndByStopTimeoutAndStopPeriodicSessions() {
        val sdk = SdkTestSupport.sdk()
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        val results = LinkedBlockingQueue<Pair<String, CheckResult>>()
        // The 600 000 timeout keeps a, b and c running for the whole test.
        val (a, b, c) = listOf("a", "b", "c").map { name ->
            sdk.session(CLIENT_KEY, "user-$name", BRAND).periodicChecker().timeout(600_000)
                .also { it.start { r -> results.add(name to r) } }
        }
        // The app's own later point puts this user outside: DENIED ends its chain.
        val d = sdk.session(CLIENT_KEY, "user-d", BRAND).also {
            // This fix is one second newer than the Trenton one, and the backend judges the newest
            // fix of the session.
            it.additionalGps(SdkTestSupport.PARIS_LAT, SdkTestSupport.PARIS_LON, 5.0, System.currentTimeMillis() + 1000)
        }.periodicChecker()
        d.start { r -> results.add("d" to r) }
        // Each checker gives one first result, keyed by name. Every poll waits up to 90 s.
        val first = List(4) { results.poll(90, SECONDS)!! }.toMap()
        // 3002 is the backend's code for a fix outside every candidate area.
        assertEquals(listOf(3002), first["d"]!!.errorCodes!!.map { it.code })
        // This allows up to 5 s for d's chain to stop after DENIED.
        repeat(50) { if (d.isActive()) Thread.sleep(100) }
        assertFalse(d.isActive())
        assertEquals(setOf("a", "b", "c"), first.keys - "d")
        (first - "d").values.forEach {
            assertEquals(CheckResponseStatus.ALLOWED, it.status)
            // The fix is fresh, so the interval is min(120, max(10, 300 - age)), which is 120 with
            // the backend's default policy.
            assertEquals(120, it.interval)
        }
        assertTrue(a.isActive())
        assertEquals(first["a"], a.lastResult())
        // Only a, b and c count; d ended after DENIED.
        assertEquals(3, sdk.activeSessions().size)

        a.stop()
        assertFalse(a.isActive())
        // stop() hands the callback an emptyCheckResult.
        assertEquals("a" to emptyCheckResult, results.poll(1, SECONDS))
        // timeout(1) runs out well within the 20 ms sleep.
        b.timeout(1)
        Thread.sleep(20)
        assertFalse(b.isActive())

        val replaced = LinkedBlockingQueue<CheckResult>()
        // The new callback replaces the old one, so the IDLE result from stopPeriodicSessions
        // arrives here.
        c.resultCallback { replaced.add(it) }
        sdk.stopPeriodicSessions()
        assertFalse(c.isActive())
        assertEquals(CheckResponseStatus.IDLE, replaced.poll(1, SECONDS)?.status)
        assertTrue(sdk.activeSessions().isEmpty())
    }
}
