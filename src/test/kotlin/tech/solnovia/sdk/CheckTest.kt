package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
class CheckTest {
    @Test
    fun checkWithAFixInsideTheAreaIsAllowed() {
        val sdk = SdkTestSupport.sdk()
        val session = sdk.defaultSession(CLIENT_KEY, "user-1", BRAND)
        // The fix must be in before the check, or there is no location to send.
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        val result = session.checker().check()
        assertEquals(CheckResponseStatus.ALLOWED, result.status)
        // An allowed result still carries a token.
        assertNotNull(result.jwt)
    }
}
