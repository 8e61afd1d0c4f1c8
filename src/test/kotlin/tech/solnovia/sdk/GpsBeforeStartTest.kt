package tech.solnovia.sdk

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
class GpsBeforeStartTest {
    @Test
    fun aFixBroadcastBeforeTheSdkIsUpIsKeptAndUsedAtStart() {
        SdkTestSupport.device()
        // The fix is broadcast before any SDK instance exists.
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        // Confirms the SDK is not up yet when the fix comes in.
        assertNull(XpointSdkServices.getInstanceUnsafe())

        val sdk = XpointSdk.init("safety-net-key", InMemoryConfigurationProvider())
        val result = sdk.defaultSession(CLIENT_KEY, "early-user", BRAND).checker().check()
        assertEquals(CheckResponseStatus.ALLOWED, result.status)
        // The fix from before init is the one sent: 40.2206 gives 40220600.
        assertEquals(listOf(40220600), Probes.rows("gps").map { it["latitude"]!!.jsonPrimitive.int })
    }
}
