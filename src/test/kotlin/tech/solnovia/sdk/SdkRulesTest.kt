package tech.solnovia.sdk

import kotlin.random.Random
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.DeviceInfo
import tech.solnovia.dto.MetricItem
import tech.solnovia.dto.MetricType
import tech.solnovia.dto.PcAppItem
import tech.solnovia.dto.SystemInfo

/** The rules under areas, client keys, hosts, pings, server times, metrics and app order: plain JUnit, no SDK. */
class SdkRulesTest {
    @Test
    fun environmentPrefixesSplitCaseInsensitively() {
        // The prefix matches in any case and is removed. The rest of the key keeps its case.
        assertEquals("Key1" to EnvironmentType.DEV, EnvironmentType.splitRawKey("DEV_Key1"))
        assertEquals("k" to EnvironmentType.QA, EnvironmentType.splitRawKey("qa_k"))
        assertEquals("k" to EnvironmentType.CI, EnvironmentType.splitRawKey("ci_k"))
        // Without an underscore there is no prefix, so the key stays whole and counts as PROD.
        assertEquals("devk" to EnvironmentType.PROD, EnvironmentType.splitRawKey("devk"))
    }

    @Test
    fun hostSelectionPrefersTheAreaHostsThatAnswerAndCachesPings() = runBlocking<Unit> {
        var now = 0L
        val pinged = mutableListOf<String>()
        val config = ClientConfig.parse("k", """{"application":{"base-entry":"http://base"},
            "features":{"stand":["http://down","http://up"],"stand-nj":["http://nj-down"],"ja-stand":"ja"}}""",
            { _, url -> pinged += url; "down" !in url }, { now })
        // Area "nj" tries its own host first (nj-down fails), then the "stand" hosts in order, and
        // the first to answer wins.
        assertEquals("http://up", config.selectApiForJA("nj", 1.minutes))
        // The bare "ja" value of ja-stand becomes a full https host.
        assertEquals("https://ja.sdk-service.example", config.selectApiForJASelection(1.minutes))
        assertEquals(listOf("http://nj-down", "http://down", "http://up", "https://ja.sdk-service.example"), pinged)
        config.selectApiForJA(null, 1.minutes)
        // At time 0 all four answers are younger than one minute, so nothing is pinged again.
        assertEquals(4, pinged.size) // answers younger than the timeout are reused
        now = 61_000
        config.selectApiForJA(null, 1.minutes)
        // At 61 000 ms the answers are older than one minute, so both "stand" hosts are pinged
        // again: 4 + 2 = 6.
        assertEquals(6, pinged.size)
        // No features: "stand" is the base entry; no host answering: the default host.
        val plain = ClientConfig.parse("k", """{"application":{"base-entry":"b1"}}""", { _, _ -> false }, { 0 })
        // No host answers, so the default host is returned.
        assertEquals("https://xp23.sdk-service.example", plain.selectApiForJA(null, 1.minutes))
        assertEquals("b1", plain.getFeature("stand"))
        // A plain-text not-found body is not JSON, so parsing throws.
        assertThrows(Exception::class.java) { ClientConfig.parse("k", "Client 'k' not found", { _, _ -> true }, { 0 }) }
    }

    @Test
    fun serverTimeEstimateShiftsClientTimes() {
        val estimator = ServerTimeEstimator()
        // Before any estimate, client times pass through unchanged.
        assertEquals(100_000L, estimator.convertToServerTime(100_000))
        // With the server at 10 000 against a ping from 12 000 to 12 400, the offset comes to -2
        // 000 ms, so 100 000 becomes 98 000.
        estimator.estimateDifference(serverTime = 10_000, beforePing = 12_000, afterPing = 12_400)
        assertEquals(98_000L, estimator.convertToServerTime(100_000))
        // A missing server time leaves the earlier estimate as it was.
        estimator.estimateDifference(serverTime = null, beforePing = 0, afterPing = 1)
        assertEquals(98_000L, estimator.convertToServerTime(100_000))
    }

    @Test
    fun configFillsInTheDefaultHostReadsEmptyFeaturesAsAbsentAndKeepsEveryWeightedHost() {
        val config = ClientConfig.parse("k", """{"features":{"none":[],"no-items":{"i":[]},
            "ja-stand":{"i":["a","b","c"],"p":[0,1,0]}}}""", { _, _ -> true }, { 0 }, Random(1))
        // Without an application entry, the API host falls back to "xp23".
        assertEquals("xp23", config.getApiHost())
        // An empty list and an object with an empty "i" both read as no feature.
        assertEquals(null, config.getFeature("none"))
        assertEquals(null, config.getFeature("no-items"))
        // With Random(1) the order is fixed. Hosts with weight 0 are still kept, after b.
        assertEquals(listOf("b", "a", "c"), config.getFeatureList("ja-stand"))
    }

    @Test
    fun checkMetricsKeepTheCollectionTimesWithoutForcedAttempts() {
        // The clock is fixed at 0, so FULL_TIME is 0.
        val builder = MetricBuilder { 0 }
        builder.start()
        builder.finish(sessionStartTimestamp = null)
        val gps = MetricItem(MetricType.GPS_COLLECTION_TIME, 5)
        val info = ClientInfo("s", "r", "u", "d", SystemInfo("p"), DeviceInfo("b", "m", "15"), null, null)
        // FULL_TIME comes first, then the collection metrics exactly as passed.
        assertEquals(listOf(MetricItem(MetricType.FULL_TIME, 0), gps), builder.build("r", info, listOf(gps)).metrics)
    }

    @Test
    fun pcAppsSortByLaunchCountWithUncountedLastThenByPath() {
        val a = PcAppItem("ad", "a", "/a", launched = 1)
        val b = PcAppItem("ad", "b", "/b")
        val c = PcAppItem("ad", "c", "/c", launched = 2)
        // A higher launch count sorts first. An app with no count goes last.
        assertEquals(listOf(c, a, b), listOf(a, b, c).sorted())
    }
}
