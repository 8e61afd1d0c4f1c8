package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
class CheckerLiteTest {
    @Test
    fun liteCheckInsideIsAllowedAndAnUnforcedOneReusesIt() {
        val sdk = SdkTestSupport.sdk()
        val session = sdk.session(CLIENT_KEY, "user-lite", BRAND)
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)

        // true forces a fresh check instead of reusing an earlier result.
        val result = session.checkerLite().check(true)
        assertEquals(CheckResponseStatus.ALLOWED, result.status)
        // "us-nj" is the area the backend gives for this fix.
        assertEquals("us-nj", result.jurisdictionArea?.id)
        assertNotNull(result.jwt)
        // Without force, an ALLOWED result still in force is returned as it is.
        assertEquals(result, session.checkerLite().check())
        // The full checker returns the same reused result.
        assertEquals(result, session.checker().check())
        // The SDK-wide state follows the last result.
        assertEquals(SdkState.ALLOWED, sdk.sdkStateFlow.value)
    }
}
