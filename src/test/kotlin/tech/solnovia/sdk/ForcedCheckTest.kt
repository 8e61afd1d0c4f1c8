package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.serialization.json.jsonPrimitive
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY
import tech.solnovia.sdk.SdkTestSupport.PARIS_LAT
import tech.solnovia.sdk.SdkTestSupport.PARIS_LON

@RunWith(AppTestRunner::class)
class ForcedCheckTest {
    @Test
    fun forcedCheckOutsideIsDeniedWithTheBackendsCodes() {
        val sdk = SdkTestSupport.sdk()
        val session = sdk.session(CLIENT_KEY, "user-out", BRAND)
        // The app's own point is added before the fix arrives.
        session.additionalGps(PARIS_LAT, PARIS_LON, 8.0, System.currentTimeMillis())
        SdkTestSupport.deliverFix(PARIS_LAT, PARIS_LON)

        val result = session.checker().check(true)
        assertEquals(CheckResponseStatus.DENIED, result.status)
        // The code comes from the backend, not from the device.
        assertEquals(listOf(3002), result.errorCodes!!.map { it.code })
        // The backend gives a 30 s interval for this deny.
        assertEquals(30, result.interval)
        assertNotNull(result.jwt)
        // The app's own point went out with the device's fix.
        assertTrue(SdkTestSupport.backend.storedRows("gps").any { it["provider"]!!.jsonPrimitive.content == "external" })

        assertEquals(SdkState.DENIED, sdk.sdkStateFlow.value)
        assertEquals(result, sdk.checkResultFlow.value)
        // The pair flow holds the session the result belongs to.
        assertEquals(session.sessionId() to result, sdk.checkResultPairFlow.value.let { it.first?.sessionId to it.second })
    }
}
