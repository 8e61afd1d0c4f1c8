package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY
import tech.solnovia.sdk.SdkTestSupport.backend

@RunWith(AppTestRunner::class)
class JurisdictionAreasTest {
    @Test
    fun areasGameTypesAndSuitableAreaComeFromTheBackendAndAreCached() {
        val sdk = SdkTestSupport.sdk()
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        val nj = XpointSdkApi.JurisdictionArea("us-nj", "New Jersey")
        val pa = XpointSdkApi.JurisdictionArea("us-pa", "Pennsylvania")
        val nv = XpointSdkApi.JurisdictionArea("us-nv", "Nevada")

        // Without a brand every area of the client comes back. With BRAND only that brand's areas
        // come back, so nv is dropped.
        assertEquals(listOf(nj, pa, nv), sdk.availableJurisdictionAreas(CLIENT_KEY))
        assertEquals(listOf(nj, pa), sdk.availableJurisdictionAreas(CLIENT_KEY, BRAND))
        assertEquals(listOf(GameType.SPORTS, GameType.CASINO, GameType.POKER), sdk.availableGameTypes(CLIENT_KEY, BRAND, nj))
        // The Trenton fix lies inside us-nj, so us-nj is the preferable area and pa is left as the
        // other candidate.
        assertEquals(XpointSdkApi.JurisdictionAreas(nj, listOf(pa)), sdk.suitableJurisdictionArea(CLIENT_KEY, BRAND))
        // The fix is outside every area of "desertluck", so there is no preferable area and nv is
        // only a candidate.
        assertEquals(XpointSdkApi.JurisdictionAreas(null, listOf(nv)), sdk.suitableJurisdictionAreaTC(CLIENT_KEY, "desertluck"))
        assertThrows(XpointSdkException::class.java) { sdk.availableJurisdictionAreas("unknown-key") }
        val crashes = mutableListOf<Throwable>()
        // For an unknown key the TC variant returns null rather than throwing. This handler
        // catches any error that escapes on another thread instead.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        assertEquals(null, sdk.suitableJurisdictionAreaTC("unknown-key", null))
        assertEquals(emptyList<Throwable>(), crashes)

        // Within 60 s the same questions are answered from the cache, with the backend gone.
        backend.stop()
        assertEquals(listOf(nj, pa), sdk.availableJurisdictionAreas(CLIENT_KEY, BRAND))
        assertEquals(listOf(GameType.SPORTS, GameType.CASINO, GameType.POKER), sdk.availableGameTypes(CLIENT_KEY, BRAND, nj))
        assertEquals(XpointSdkApi.JurisdictionAreas(nj, listOf(pa)), sdk.suitableJurisdictionArea(CLIENT_KEY, BRAND))
    }
}
