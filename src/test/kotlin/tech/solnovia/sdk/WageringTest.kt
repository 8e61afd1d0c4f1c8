package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.Probes.rows
import tech.solnovia.sdk.Probes.str
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
@Suppress("DEPRECATION")
class WageringTest {
    @Test
    fun wageringStartRunsTheImplicitSessionUntilWageringEnd() {
        val sdk = SdkTestSupport.sdk()
        // The user and brand are set before wageringStart, so the implicit session carries both.
        sdk.login("bettor-1", CLIENT_KEY, null)
        sdk.updateClientBrand(BRAND)
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        var started = false
        // onException rethrows, so any failure fails the test. onDone has already run when the
        // call returns.
        sdk.wageringStart(onDone = { started = true }, onException = { throw it })
        assertTrue(started)

        eventually(60) { sdk.checkResult().status == CheckResponseStatus.ALLOWED }
        assertNotNull(sdk.checkResultWithJWT().second)
        assertEquals("Verification Complete", sdk.infoFlow.value.second)
        assertTrue(sdk.getAppStatus().isActive)
        assertEquals(CheckResponseStatus.ALLOWED, sdk.liteCheck().status)

        sdk.setExternalGps(40.7357, -74.1724, 8.0, System.currentTimeMillis())
        // The forced lite check sends the external point, which the backend stores as a gps row
        // with provider "external".
        sdk.liteCheck(true)
        eventually(60) { rows("gps").any { it.str("provider") == "external" } }

        var ended = false
        sdk.wageringEnd(onDone = { ended = true })
        assertTrue(ended)
        // wageringEnd clears the result, returns to LOGGED_CONNECTED and stops both location and
        // Wi-Fi collection.
        assertEquals(emptyCheckResult, sdk.checkResult())
        assertEquals(SdkState.LOGGED_CONNECTED, sdk.sdkStateFlow.value)
        assertFalse(sdk.getAppStatus().isActive)
        assertFalse(Probes.locationSubscribed() || Probes.wifiReceiverRegistered())
    }
}
